/*
 * printStr writes each message as one line on standard output.
 */
package com.adventnet.appmanager.util;

/**
 * Console output of the command line tools.
 */
public class StartUtil {

	public static void printStr(String message) {
		System.out.println(message);
	}
}
