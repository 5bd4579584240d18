/*
 * Reads conf/AMServer.properties again on every call rather than caching it, so each answer
 * follows the file's current content. Statements are appended to working/MASUpdateQueries.txt, one
 * per line. Both paths hang off <webnms.rootdir>/.., fixed when the class is loaded, so that
 * property must be set before first use.
 */
package com.adventnet.appmanager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Server role and id block from conf/AMServer.properties, and the statements a managed server
 * leaves for the admin server to replay.
 */
public class EnterpriseUtil {

	private static final String HOME = System.getProperty("webnms.rootdir") + File.separator + "..";
	public static final String UPDATE_QUERIES_FILE = HOME + File.separator + "working" + File.separator + "MASUpdateQueries.txt";

	public static String encodeString(String value) {
		// Uses form encoding: a space becomes "+", not "%20".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static boolean isManagedServer() {
		// Compared ignoring case, so "mas" also counts; a missing property answers false.
		return "MAS".equalsIgnoreCase(getServerProps().getProperty("am.server.type"));
	}

	// The server id: ids of server n start at n * 10000000
	public static int getManagedServerIndex() {
		// Integer division, e.g. 30000000 gives 3 and 30000001 also gives 3. trim allows spaces
		// around the value, and a missing property throws NullPointerException.
		return Integer.parseInt(getServerProps().getProperty("am.server.startresidrange").trim()) / 10000000;
	}

	/**
	 * synchronized so that lines from threads of this JVM never interleave; append mode keeps the
	 * lines already in the file.
	 */
	public static synchronized void addUpdateQueryToFile(String query) throws IOException {
		try (FileWriter writer = new FileWriter(UPDATE_QUERIES_FILE, true)) {
			writer.write(query + System.lineSeparator());
		}
	}

	private static Properties getServerProps() {
		Properties serverProps = new Properties();
		try (InputStream in = new FileInputStream(HOME + File.separator + "conf" + File.separator + "AMServer.properties")) {
			serverProps.load(in);
		} catch (IOException e) {
			// An unreadable file becomes an unchecked exception, so every caller fails instead of
			// reading empty settings.
			throw new IllegalStateException("AMServer.properties not readable", e);
		}
		return serverProps;
	}
}
