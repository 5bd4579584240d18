package com.adventnet.appmanager.util;

import java.net.URI;
import java.util.Properties;

/**
 * Details of the database that a tool's own connection points to.
 */
public class CustomDBUtil {

	// HOST, PORT and DATABASE from the connection's URL, e.g. jdbc:postgresql://127.0.0.1:5432/amdb
	public Properties getDBProps(CustomDBConnectionUtil conn) {
		URI uri = URI.create(conn.getUrl().substring("jdbc:".length()));
		Properties dbProps = new Properties();
		dbProps.setProperty("HOST", uri.getHost());
		dbProps.setProperty("PORT", String.valueOf(uri.getPort() == -1 ? 5432 : uri.getPort()));
		dbProps.setProperty("DATABASE", uri.getPath().substring(1));
		return dbProps;
	}
}
