/*
 * Reads the host, port and database of a tool connection from its JDBC URL by turning the URL into
 * a java.net.URI.
 */
package com.adventnet.appmanager.util;

import java.net.URI;
import java.util.Properties;

/**
 * Details of the database that a tool's own connection points to.
 */
public class CustomDBUtil {

	// HOST, PORT and DATABASE from the connection's URL, e.g. jdbc:postgresql://127.0.0.1:5432/amdb, or
	// jdbc:sqlserver://127.0.0.1:1433;databaseName=amdb;encrypt=false read as sqlserver://127.0.0.1:1433/amdb
	public Properties getDBProps(CustomDBConnectionUtil conn) {
		URI uri = URI.create(conn.getUrl().substring("jdbc:".length()).replaceFirst("^(sqlserver://[^;]*)(?:.*?;databaseName=([^;]*))?.*$", "$1/$2"));
		Properties dbProps = new Properties();
		dbProps.setProperty("HOST", uri.getHost());
		// With no port in the URL, sqlserver gets 1433 and every other scheme gets 5432.
		dbProps.setProperty("PORT", String.valueOf(uri.getPort() == -1 ? ("sqlserver".equals(uri.getScheme()) ? 1433 : 5432) : uri.getPort()));
		// A path of "/" alone, which is what a SQL Server URL without databaseName becomes, gives
		// an empty DATABASE.
		dbProps.setProperty("DATABASE", uri.getPath().substring(1));
		return dbProps;
	}
}
