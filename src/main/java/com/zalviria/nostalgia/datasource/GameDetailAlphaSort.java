/*
 * Orders games by title, ignoring case and dropping a leading "the ", so "The Legend" sorts as
 * "legend".
 */
package com.zalviria.nostalgia.datasource;

import com.zalviria.nostalgia.dataobjects.GameDetails;

import java.util.Comparator;

class GameDetailAlphaSort implements Comparator<Object> {

	@Override
	public int compare(Object objectA, Object objectB) {
		String stringA = ((GameDetails) objectA).getTitle().toLowerCase();
		// Only an exact "the " prefix is removed after lowercasing, so "Theme" or a bare "The"
		// stays whole.
		if (stringA.startsWith("the ")) {
			stringA = stringA.substring(4, stringA.length());
		}
		String stringB = ((GameDetails) objectB).getTitle().toLowerCase();
		if (stringB.startsWith("the ")) {
			stringB = stringB.substring(4, stringB.length());
		}

		return stringA.compareTo(stringB);
	}

}
