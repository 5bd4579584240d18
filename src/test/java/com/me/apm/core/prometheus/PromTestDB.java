/*
 * Helpers shared by the Prometheus tests: recreateTables rebuilds the AM_PROMETHEUS_ tables from
 * conf/schema.sql, exec and count run SQL through AMConnectionPool, and monitor builds a
 * PrometheusMonitor for one job and instance.
 */
package com.me.apm.core.prometheus;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.me.apm.core.prometheus.model.PrometheusMonitor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This part's tables, created afresh from conf/schema.sql in the database the tests use. */
public class PromTestDB {

	public static void recreateTables() throws Exception {
		String schema = Files.readString(Paths.get(System.getProperty("webnms.rootdir"), "..", "conf", "schema.sql"));
		for (String statement : schema.split(";")) {
			// The table name is the first word after CREATE TABLE; statements without one, such as
			// indexes or inserts, get an empty name and are skipped.
			Matcher table = Pattern.compile("CREATE TABLE (\\w+)").matcher(statement);
			String name = table.find() ? table.group(1) : "";
			// Prometheus tables are dropped first, so every call leaves them empty, while
			// AM_ManagedObject is only created when missing and keeps its rows.
			if (name.startsWith("AM_PROMETHEUS_")) {
				exec("DROP TABLE IF EXISTS " + name);
				exec(statement);
			} else if (name.equals("AM_ManagedObject")) {
				exec(statement.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));
			}
		}
	}

	public static void exec(String sql) throws Exception {
		try (PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql)) {
			ps.executeUpdate();
		}
	}

	/**
	 * Returns the first column of the first row, so it suits single-row queries such as SELECT
	 * COUNT(*).
	 */
	public static long count(String sql) throws Exception {
		try (ResultSet rs = AMConnectionPool.executeQueryStmt(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	public static PrometheusMonitor monitor(long promId, String job, String instance, PrometheusMOStatus status, long resid) {
		PrometheusMonitor monitor = new PrometheusMonitor();
		monitor.setPrometheusId(promId);
		monitor.setJob(job);
		monitor.setInstance(instance);
		monitor.setStatus(status.toString());
		monitor.setResourceid(resid);
		monitor.setType("PROMETHEUS");
		monitor.setScrapeUrl("http://" + instance + "/metrics");
		return monitor;
	}
}
