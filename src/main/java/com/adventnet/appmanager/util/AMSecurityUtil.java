/*
 * Lets a name through unchanged only when the whole name is a plain SQL identifier.
 */
package com.adventnet.appmanager.util;

import java.util.regex.Pattern;

/**
 * Checks names read from the database before they are put into SQL.
 */
public class AMSecurityUtil {

	/**
	 * A letter or underscore, then letters, digits or underscores, matched against the whole name;
	 * e.g. AM_CMDB_CI passes, while "dbo.T" or "a b" give null.
	 */
	private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	// The name when it is a plain SQL identifier, else null
	public static String matchTableNamePatternUsedinScripts(String name) {
		return name != null && SQL_IDENTIFIER.matcher(name).matches() ? name : null;
	}
}
