/*
 * Static fields, one per SNMP trap version, set through the setters and read directly; each stays
 * null until something sets it.
 */
package com.adventnet.appmanager.util;

/**
 * Values the server caches for its running parts: the global status ("enable" or "disable") of the
 * trap actions of each SNMP trap version.
 */
public class Constants {

	public static String globalV1Trap;
	public static String globalV2Trap;
	public static String globalV3Trap;

	public static void setGlobalV1Trap(String status) {
		globalV1Trap = status;
	}

	public static void setGlobalV2Trap(String status) {
		globalV2Trap = status;
	}

	public static void setGlobalV3Trap(String status) {
		globalV3Trap = status;
	}
}
