/*
 * Orders search results alphabetically by game title, using String.compareTo, so uppercase sorts
 * before lowercase.
 */
package com.zalviria.nostalgia.browser;

import java.util.Comparator;

class SearchSort implements Comparator<NostalgiaActivity.SearchResult> {
    @Override
    public int compare(NostalgiaActivity.SearchResult o1, NostalgiaActivity.SearchResult o2) {
        return (o1.gameDetails.getTitle().compareTo(o2.gameDetails.getTitle()));
    }
}
