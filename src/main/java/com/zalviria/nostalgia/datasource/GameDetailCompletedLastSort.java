package com.zalviria.nostalgia.datasource;

import com.zalviria.nostalgia.dataobjects.GameDetails;

import java.util.Comparator;

/**
 * Equal completion flags tie. A completed game compares as 1, so it sorts after an uncompleted
 * one.
 */
class GameDetailCompletedLastSort implements Comparator<Object> {

	@Override
	public int compare(Object objectA, Object objectB) {
        final boolean A = ((GameDetails) objectA).isCompleted();
        final boolean B = ((GameDetails) objectB).isCompleted();
		
		if (A && B || (!A && !B)) {
			return 0;
		} else if (A) {
			return 1;
		} else {
			return -1;
		}
	}

}
