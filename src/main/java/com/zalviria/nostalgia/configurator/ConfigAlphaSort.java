package com.zalviria.nostalgia.configurator;

import com.zalviria.nostalgia.dataobjects.SystemConfiguration;

import java.util.Comparator;

/**
 * A simple comparator to handle alphabetical sorting of SystemConfiguration objects.
 */
class ConfigAlphaSort implements Comparator<Object> {
	 public int compare(Object o1, Object o2) {
		 	  String s1 = ((SystemConfiguration)o1).getSystemName().toLowerCase();
		 	  String s2 = ((SystemConfiguration)o2).getSystemName().toLowerCase();
		 
		      return s1.compareTo(s2);
	}
}
