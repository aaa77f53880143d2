/*
 * Orders strings by length, shortest first; strings of equal length tie at 0.
 */
package com.zalviria.nostalgia.datasource;

import java.util.Comparator;

class ShortStringLengthComparator implements Comparator<String> {
	public int compare(String stringA, String stringB) {
		return stringA.length() - stringB.length();
	}
}
