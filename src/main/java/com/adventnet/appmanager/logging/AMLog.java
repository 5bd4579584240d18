/*
 * A static front over two java.util.logging loggers, so the logging configuration, not this class,
 * decides what is written and where.
 */
package com.adventnet.appmanager.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server log over java.util.logging. The level of the "AMLog" logger decides what is written;
 * getLogLevel() answers 4 when debug messages are written and 3 otherwise.
 */
public class AMLog {

	private static final Logger logger = Logger.getLogger("AMLog");
	/**
	 * Named as a child of "AMLog", so by default its records also reach the handlers of that
	 * logger.
	 */
	private static final Logger ciSyncLogger = Logger.getLogger("AMLog.cisync");

	public static void debug(String message) {
		logger.fine(message);
	}

	public static void info(String message) {
		logger.info(message);
	}

	public static void logCiSync(String message) {
		ciSyncLogger.info(message);
	}

	public static int getLogLevel() {
		// FINE is the level debug writes at, so 4 means a debug call would be written.
		return logger.isLoggable(Level.FINE) ? 4 : 3;
	}
}
