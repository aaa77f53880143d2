/*
 * Orders completed games before uncompleted ones. Equal completion flags compare as 0, and when
 * only the first game is completed the result is -1.
 */
package com.zalviria.nostalgia.datasource;

import com.zalviria.nostalgia.dataobjects.GameDetails;

import java.util.Comparator;

class GameDetailCompletedFirstSort implements Comparator<Object> {

	@Override
	public int compare(Object objectA, Object objectB) {
		final boolean A = ((GameDetails) objectA).isCompleted();
		final boolean B = ((GameDetails) objectB).isCompleted();

		if (A && B || (!A && !B)) {
			return 0;
		} else if (B) {
			return 1;
		} else {
			return -1;
		}
	}

}
