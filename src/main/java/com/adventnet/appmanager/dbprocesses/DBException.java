/*
 * A checked exception whose getExitMessage returns the same text as getMessage.
 */
package com.adventnet.appmanager.dbprocesses;

/**
 * A failure that ends a database process; its message is what the process prints before it exits.
 */
public class DBException extends Exception {

	public DBException(String message) {
		super(message);
	}

	public String getExitMessage() {
		return getMessage();
	}
}
