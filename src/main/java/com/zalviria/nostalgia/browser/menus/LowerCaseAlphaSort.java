/*
 * Orders strings alphabetically, ignoring case, by comparing their Locale.US lowercase forms;
 * HideAppMenu uses it to sort app titles.
 */
package com.zalviria.nostalgia.browser.menus;

import java.util.Comparator;
import java.util.Locale;

class LowerCaseAlphaSort implements Comparator<String> {
  @Override
  public int compare(String stringA, String stringB) {
    // Strings that differ only in case compare as 0, so a stable sort keeps them in their original
    // order.
    return stringA.toLowerCase(Locale.US).compareTo(stringB.toLowerCase(Locale.US));
  }
}
