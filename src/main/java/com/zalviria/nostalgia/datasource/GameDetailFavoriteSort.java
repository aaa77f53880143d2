/*
 * Orders favorite games before the rest. Equal favorite flags compare as 0, and when only the
 * second game is a favorite the result is 1, which moves it ahead.
 */
package com.zalviria.nostalgia.datasource;

import com.zalviria.nostalgia.dataobjects.GameDetails;

import java.util.Comparator;

class GameDetailFavoriteSort implements Comparator<Object> {
	public int compare(Object objectA, Object objectB) {
        final boolean A = ((GameDetails) objectA).isFavorite();
        final boolean B = ((GameDetails) objectB).isFavorite();
		
		if (A && B || (!A && !B)) {
			return 0;
		} else if (B) {
			return 1;
		} else {
			return -1;
		}
	}
}
