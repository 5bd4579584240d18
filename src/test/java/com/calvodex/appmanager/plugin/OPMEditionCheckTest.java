/*
 * Writes conf/OpManager/nmsInterfaces.conf under a temporary home, runs OPMEditionCheck on that
 * home in its own JVM, and checks the exit code it returns for each INTERFACES element and for no
 * file at all.
 */
package com.calvodex.appmanager.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OPMEditionCheckTest {

	@TempDir
	Path home;

	// OPMEditionCheck ends in System.exit, so it runs as a child java process
	private int runCheck(String interfacesElement) throws Exception {
		// The file is deleted before every run, so a null argument really leaves no configuration
		// from the previous call in the same test.
		Path conf = home.resolve("conf/OpManager");
		Files.createDirectories(conf);
		Files.deleteIfExists(conf.resolve("nmsInterfaces.conf"));
		if (interfacesElement != null) {
			Files.writeString(conf.resolve("nmsInterfaces.conf"), "<?xml version=\"1.0\"?><ROOT>" + interfacesElement + "</ROOT>");
		}
		// Uses the java binary of the running JVM with target/classes as class path, so the
		// classes must be compiled and the working directory must be the project root; output is
		// thrown away and only the exit status counts.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", "target/classes", OPMEditionCheck.class.getName(), home.toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return process.waitFor();
	}

	@Test
	void exitCodeFollowsTheServerRole() throws Exception {
		// An INTERFACES element without serverRole gives 3, unlike a missing file or a Standalone
		// role, which give 0.
		assertEquals(3, runCheck("<INTERFACES port=\"80\"/>"));
		assertEquals(4, runCheck("<INTERFACES serverRole=\"OpManagerCentral\"/>"));
		assertEquals(5, runCheck("<INTERFACES serverRole=\"OpManagerProbe\"/>"));
		assertEquals(0, runCheck("<INTERFACES serverRole=\"Standalone\"/>"));
		assertEquals(0, runCheck(null));
	}
}
