/*
 * Loads the ApplicationResources bundle once, for the default locale, when the class loads, and
 * formats its messages with MessageFormat.
 */
package com.adventnet.appmanager.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the server from the ApplicationResources bundle; a key with no message is given back
 * as it is.
 */
public class FormatUtil {

	/**
	 * A missing bundle makes class loading fail, and every method here then fails with it.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle("ApplicationResources");

	public static String getString(String key) {
		try {
			return messages.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getString(String key, String[] args) {
		// {0}, {1} and so on are filled from args in order, e.g. "Host {0} down" with {"h1"} gives
		// "Host h1 down". A missing key is itself used as the pattern, and single quotes in a
		// message act as MessageFormat escapes.
		return MessageFormat.format(getString(key), (Object[]) args);
	}
}
