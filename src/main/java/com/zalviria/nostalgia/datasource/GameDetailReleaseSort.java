/*
 * Orders games by release date string, and places games without a date after every dated one.
 */
package com.zalviria.nostalgia.datasource;

import com.zalviria.nostalgia.dataobjects.GameDetails;

import java.util.Comparator;

class GameDetailReleaseSort implements Comparator<Object> {

    @Override
    public int compare(Object objectA, Object objectB) {
        String stringA = ((GameDetails) objectA).getReleaseDate();
        String stringB = ((GameDetails) objectB).getReleaseDate();

        if (stringA.isEmpty() && !stringB.isEmpty()) {
            return 1;
        }
        else if (!stringA.isEmpty() && stringB.isEmpty()) {
            return -1;
        }
        else {
            // Two empty dates compare as 0. Otherwise plain string order decides, which matches
            // date order only when the strings share one format.
            return stringA.compareTo(stringB);
        }
    }

}
