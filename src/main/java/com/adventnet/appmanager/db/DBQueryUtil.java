/*
 * Builds the placeholder list of a SQL IN clause for a given number of values.
 */
package com.adventnet.appmanager.db;

public class DBQueryUtil {

	// "?,?,?" for three values of an IN clause
	public static String getQuestionMarkForIN(int count) {
		// A count of 0 gives an empty string.
		return String.join(",", java.util.Collections.nCopies(count, "?"));
	}
}
