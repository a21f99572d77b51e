/*
 * Orders thumbs alphabetically by name, comparing lowercased copies so case is ignored.
 */
package com.zalvotec.appchooser;

import java.util.Comparator;

public class ThumbComparator implements Comparator<Thumb> {
	
	public int compare(Thumb o1, Thumb o2) {
		return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
	}
}
