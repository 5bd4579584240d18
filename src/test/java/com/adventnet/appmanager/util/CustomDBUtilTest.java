package com.adventnet.appmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomDBUtilTest {

	@TempDir
	Path home;

	// The connection's URL comes from <home>/conf/database_params.conf; nothing listens on port 1
	private Properties dbProps(String url) throws Exception {
		Files.createDirectories(home.resolve("working"));
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/database_params.conf"), "url=" + url + "\nusername=amuser\npassword=x\n");
		String rootDir = System.getProperty("webnms.rootdir");
		System.setProperty("webnms.rootdir", home.resolve("working").toString());
		try {
			return new CustomDBUtil().getDBProps(CustomDBConnectionUtil.getInstance(true));
		} finally {
			System.setProperty("webnms.rootdir", rootDir);
		}
	}

	@Test
	void readsHostPortAndDatabaseOfPostgreSQLAndSQLServerURLs() throws Exception {
		assertEquals(Map.of("HOST", "127.0.0.1", "PORT", "1", "DATABASE", "amdb"), dbProps("jdbc:postgresql://127.0.0.1:1/amdb"));
		assertEquals(Map.of("HOST", "127.0.0.1", "PORT", "1", "DATABASE", "amdb"), dbProps("jdbc:sqlserver://127.0.0.1:1;encrypt=false;databaseName=amdb;loginTimeout=1"));
		assertEquals(Map.of("HOST", "127.0.0.1", "PORT", "1433", "DATABASE", ""), dbProps("jdbc:sqlserver://127.0.0.1;loginTimeout=1"));
	}
}
