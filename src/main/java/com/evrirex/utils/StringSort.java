package com.evrirex.utils;

import java.util.Arrays;

/**
 * Sorting helpers for folder listings.
 */
public class StringSort {

	private StringSort() {
	}

	/**
	 * Sorts the names in place, ignoring case, so "b", "A", "c" becomes "A", "b", "c". A null array
	 * is left alone.
	 */
	public static void noCaseSortit(String[] names) {
		if (names != null) {
			Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		}
	}
}
