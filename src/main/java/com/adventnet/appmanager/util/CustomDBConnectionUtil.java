/*
 * Gives command line tools a connection apart from AMConnectionPool's. getInstance() returns one
 * shared instance and reopens its connection whenever it is no longer valid, while
 * getInstance(true) opens a new one that the caller must close. Opening never throws: a failure
 * leaves the connection null and is logged, so callers learn of it through getConnectionStatus.
 * runPgCtl and its callers do not touch the connection.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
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
 * A command line tool's own JDBC connection, opened from conf/database_params.conf (url,
 * username, password), and the start and stop of the bundled PostgreSQL under <path>/pgsql.
 */
public class CustomDBConnectionUtil {

	/**
	 * Created on first use under the class lock, then kept for the life of the JVM.
	 */
	private static CustomDBConnectionUtil instance = null;

	private String url = null;
	private Connection connection = null;

	// The shared connection, opened again when it is closed or lost
	public static synchronized CustomDBConnectionUtil getInstance() {
		if (instance == null) {
			instance = new CustomDBConnectionUtil();
		}
		// Checked on every call, so a lost connection is replaced on the next request; the old
		// Connection object is overwritten, not closed.
		if (!instance.getConnectionStatus()) {
			instance.openConnection();
		}
		return instance;
	}

	// A connection of its own when newConnection is true, else the shared one
	public static CustomDBConnectionUtil getInstance(boolean newConnection) {
		if (!newConnection) {
			return getInstance();
		}
		// Not stored in instance, so this connection is the caller's to close with
		// closeConnection.
		CustomDBConnectionUtil connectionUtil = new CustomDBConnectionUtil();
		connectionUtil.openConnection();
		return connectionUtil;
	}

	private void openConnection() {
		Properties dbParams = new Properties();
		// The same file that AMConnectionPool reads, so both connections reach the same database.
		try (InputStream in = new FileInputStream(System.getProperty("webnms.rootdir") + File.separator + ".." + File.separator + "conf" + File.separator + "database_params.conf")) {
			dbParams.load(in);
			// url is set before connecting, so getUrl answers even when the connect then fails.
			url = dbParams.getProperty("url");
			connection = DriverManager.getConnection(url, dbParams.getProperty("username"), dbParams.getProperty("password"));
		} catch (Exception e) {
			// On any failure connection is null, and getConnectionStatus then answers false.
			connection = null;
			AMLog.info("CustomDBConnectionUtil : openConnection : Exception :: " + e.getMessage());
		}
	}

	public String getUrl() {
		return url;
	}

	public boolean getConnectionStatus() {
		try {
			// isValid waits at most 5 seconds for the database to answer.
			return connection != null && connection.isValid(5);
		} catch (SQLException e) {
			return false;
		}
	}

	// The statement closes with its result set
	public ResultSet executeQueryStmt(String query) throws SQLException {
		// The caller owns the returned ResultSet and must close it to release the statement.
		Statement stmt = createStatement();
		stmt.closeOnCompletion();
		return stmt.executeQuery(query);
	}

	public int executeUpdateStmt(String query) throws SQLException {
		// try-with-resources closes the statement even when the update fails.
		try (Statement stmt = createStatement()) {
			return stmt.executeUpdate(query);
		}
	}

	public Statement createStatement() throws SQLException {
		return connection.createStatement();
	}

	// The first column of the query's first row
	public long getCountValue(String query) throws SQLException {
		try (ResultSet rs = executeQueryStmt(query)) {
			// No row gives 0, and so does a NULL in the first column, since getLong reads SQL NULL
			// as 0.
			return rs.next() ? rs.getLong(1) : 0L;
		}
	}

	public PreparedStatement getprepareStatement(String query) throws SQLException {
		return connection.prepareStatement(query);
	}

	public void closeConnection() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			AMLog.debug("CustomDBConnectionUtil : closeConnection : Exception :: " + e.getMessage());
		}
	}

	public static void closeResultSet(ResultSet rs) {
		AMConnectionPool.closeResultSet(rs);
	}

	public boolean startDB(String path, boolean isPlugin) {
		// Answers true only when pg_ctl exits with 0.
		return runPgCtl(path, "start");
	}

	public boolean stopDB(String path, boolean isPlugin) {
		return runPgCtl(path, "stop");
	}

	// Runs <path>/pgsql/bin/pg_ctl -D <path>/pgsql/data on the action, waits for it and answers whether it worked
	private boolean runPgCtl(String path, String action) {
		String pgsql = path + File.separator + "pgsql" + File.separator;
		try {
			// -w makes pg_ctl wait until the server has started or stopped, so waitFor returns
			// only then. The command's output goes to this console through inheritIO, and the
			// server's log goes to <path>/pgsql/pgsql.log.
			Process process = new ProcessBuilder(pgsql + "bin" + File.separator + "pg_ctl", "-D", pgsql + "data", "-l", pgsql + "pgsql.log", "-w", action).inheritIO().start();
			return process.waitFor() == 0;
		} catch (Exception e) {
			AMLog.debug("CustomDBConnectionUtil : " + action + " database : Exception :: " + e.getMessage());
			return false;
		}
	}
}
