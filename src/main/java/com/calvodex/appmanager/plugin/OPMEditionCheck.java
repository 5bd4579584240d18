/*
 * Command-line entry point that builds the config path under the home directory given as the first
 * argument and exits with the role code read from it.
 */
package com.calvodex.appmanager.plugin;

import java.io.File;

public class OPMEditionCheck {
	
	public static final String NMSINTERFACES_CONF = File.separator + "conf" + File.separator + "OpManager"
			+ File.separator + "nmsInterfaces.conf";
	
	public static void main(String[] args) {
		int exitCode = 0;
		// Must be supplied, since this read sits outside the try.
		String opmHomeDirectory = args[0];
		try {
			ExitCodeProvider exitCodeProvider = new ExitCodeProvider(opmHomeDirectory + NMSINTERFACES_CONF);
			exitCode = exitCodeProvider.exitCodeProvider();
			System.exit(exitCode);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
