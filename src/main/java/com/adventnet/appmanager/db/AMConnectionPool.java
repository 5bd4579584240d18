/*
 * Keeps a single JDBC connection for the whole process and hands out statements on it, so every
 * caller shares one connection and its transaction state. Callers never see the Connection itself.
 * They ask for a statement, run it, and close the result set and statement through the close
 * helpers, which log and swallow SQLException so they can sit in finally blocks.
 */
package com.adventnet.appmanager.db;

import com.adventnet.appmanager.logging.AMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The server's database connection, opened from conf/database_params.conf (url, username,
 * password) and opened again when it has been lost.
 */
public class AMConnectionPool {

	/**
	 * Replaced, not closed, when it fails the validity check.
	 */
	private static Connection connection = null;

	/**
	 * synchronized so that two threads which find the connection lost do not both open one. A
	 * missing or unreadable config file, or a failed connect, is thrown to the caller.
	 */
	private static synchronized Connection getConnection() throws Exception {
		if (connection == null || !connection.isValid(5)) {
			Properties dbParams = new Properties();
			// The config lives in ../conf relative to webnms.rootdir, so that property must be set
			// before the first call.
			try (InputStream in = new FileInputStream(System.getProperty("webnms.rootdir") + File.separator + ".." + File.separator + "conf" + File.separator + "database_params.conf")) {
				dbParams.load(in);
			}
			connection = DriverManager.getConnection(dbParams.getProperty("url"), dbParams.getProperty("username"), dbParams.getProperty("password"));
		}
		return connection;
	}

	public static PreparedStatement getPreparedStatement(String query) throws Exception {
		return getConnection().prepareStatement(query);
	}

	public static ResultSet executeQuery(PreparedStatement ps) throws SQLException {
		return ps.executeQuery();
	}

	// The statement closes with its result set
	public static ResultSet executeQueryStmt(String query) throws Exception {
		// The caller owns the returned ResultSet and must close it; closing it is what closes the
		// statement.
		Statement stmt = getConnection().createStatement();
		stmt.closeOnCompletion();
		return stmt.executeQuery(query);
	}

	public static int executeUpdateStmt(PreparedStatement ps) throws SQLException {
		return ps.executeUpdate();
	}

	public static void closePreparedStatement(PreparedStatement ps) {
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			AMLog.debug("AMConnectionPool : closePreparedStatement : Exception :: " + e.getMessage());
		}
	}

	public static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			AMLog.debug("AMConnectionPool : closeResultSet : Exception :: " + e.getMessage());
		}
	}

	/**
	 * The result set is closed before the statement it came from; either may be null.
	 */
	public static void closeResultSetandPrepStmt(ResultSet rs, PreparedStatement ps) {
		closeResultSet(rs);
		closePreparedStatement(ps);
	}
}
