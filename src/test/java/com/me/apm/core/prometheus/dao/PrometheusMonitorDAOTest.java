/*
 * Tests PrometheusMonitorDAO against the test database that PromTestDB reaches, covering save,
 * update, lookups by server, type, status and resource ids, and deletion of discovered monitors.
 * Each test starts from recreated tables with the managed-object rows of ids 990000001 to
 * 990000009 removed, and the same reset runs once after all tests. The last test starts main in a
 * child JVM set up as a managed server, then checks the statements it writes to a queue file and
 * runs them here.
 */
package com.me.apm.core.prometheus.dao;

import static com.me.apm.core.prometheus.PromTestDB.exec;
import static com.me.apm.core.prometheus.PromTestDB.monitor;
import static com.me.apm.core.prometheus.PrometheusMOStatus.ADDED;
import static com.me.apm.core.prometheus.PrometheusMOStatus.DISCOVERED;
import static org.junit.jupiter.api.Assertions.*;

import com.me.apm.core.prometheus.PromTestDB;
import com.me.apm.core.prometheus.PrometheusErrorCode;
import com.me.apm.core.prometheus.PrometheusException;
import com.me.apm.core.prometheus.model.PrometheusMonitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrometheusMonitorDAOTest {

	private final PrometheusMonitorDAO dao = new PrometheusMonitorDAO();

	/**
	 * Runs the same reset as after all tests, so rows left by an earlier test or run never add to
	 * the sizes asserted.
	 */
	@BeforeEach
	void tables() throws Exception {
		cleanUp();
	}

	@AfterAll
	static void cleanUp() throws Exception {
		PromTestDB.recreateTables();
		// The range covers every resource id these tests use, including the display-name rows the
		// status test inserts by hand.
		exec("DELETE FROM AM_ManagedObject WHERE RESOURCEID BETWEEN 990000001 AND 990000009");
	}

	// MO names with display names, in a fixed order
	private static List<String> names(List<PrometheusMonitor> monitors) {
		// Appends "=" and the display name only when there is one, for example node_h:1=One, and
		// sorts, so assertions do not depend on the DAO's row order.
		return monitors.stream().map(m -> m.getMOName() + (m.getDisplayName() == null ? "" : "=" + m.getDisplayName())).sorted().collect(Collectors.toList());
	}

	@Test
	void storeKeepsWhatIsSavedUpdatedAndDeleted() {
		PrometheusMonitor a = monitor(7, "node", "h:1", DISCOVERED, -1);
		PrometheusMonitor b = monitor(7, "node", "h:2", DISCOVERED, -1);
		dao.saveMonitor(a);
		dao.saveMonitor(b);
		// The same job and instance under Prometheus id 8 makes 3 rows in all but only 2 for id 7,
		// and the scrape-URL check below is kept per id.
		dao.saveMonitor(monitor(8, "node", "h:1", DISCOVERED, -1));
		assertEquals(3, dao.getAllMonitors().size());
		assertEquals(List.of("node_h:1", "node_h:2"), names(dao.getAllMonitors(7)));
		assertTrue(dao.isScrapeUrlAlreadyExists(7, "http://h:2/metrics"));
		assertFalse(dao.isScrapeUrlAlreadyExists(8, "http://h:2/metrics"));
		assertEquals(List.of(), dao.getMonitorsOfType(7, "PROMETHEUS"));

		// Giving a a resource id and ADDED is what brings it into the type queries, while b, still
		// DISCOVERED, stays the only DISCOVERED one.
		a.setResourceid(990000001);
		a.setStatus(ADDED.toString());
		dao.updateMonitor(a);
		assertEquals(List.of("node_h:1"), names(dao.getMonitorsOfType(7, "PROMETHEUS")));
		assertEquals(List.of("node_h:1"), names(dao.getMonitorsOfTypeAndStatus(7, "PROMETHEUS", ADDED)));
		assertEquals(List.of("node_h:2"), names(dao.getMonitorsOfStatus(7, 1, DISCOVERED)));
		assertEquals(List.of("node_h:1"), names(dao.getMonitors(List.of("990000001"))));
		PrometheusMonitor stored = dao.getMonitor(990000001);
		assertEquals("node_h:1 ADDED http://h:1/metrics", stored.getMOName() + " " + stored.getStatus() + " " + stored.getScrapeUrl());

		// Deletes by Prometheus id, job, instance and the given status, the form the queued DELETE
		// in the last test shows, so only b goes.
		dao.deleteMonitor(b, DISCOVERED);
		assertEquals(List.of("node_h:1"), names(dao.getAllMonitors(7)));
		// Deletion by resource id removes a, the last monitor of id 7.
		dao.deleteMonitor(990000001);
		assertEquals(List.of(), dao.getAllMonitors(7));
	}

	@Test
	void monitorsOfStatusFilterOnlyOnGivenStatusAndServer() throws Exception {
		dao.saveMonitor(monitor(9, "node", "h:1", ADDED, 990000002));
		dao.saveMonitor(monitor(9, "node", "h:2", DISCOVERED, -1));
		exec("INSERT INTO AM_PROMETHEUS_DISCOVERED_MONITORS (RESOURCEID, MASID, MONITOR_STATUS, PROM_ID, JOB, INSTANCE) VALUES (990000003, 2, 1, 9, 'node', 'h:3')");
		exec("INSERT INTO AM_ManagedObject (RESOURCEID, DISPLAYNAME) VALUES (990000002, 'One'), (990000003, 'Three')");

		assertEquals(List.of("node_h:1", "node_h:2", "node_h:3"), names(dao.getMonitorsOfStatus(9, 0, null)));
		// Server 1 leaves out node_h:3, whose row has MASID 2, while 0 above takes rows of every
		// server; the two saved rows match 1.
		assertEquals(List.of("node_h:1", "node_h:2"), names(dao.getMonitorsOfStatus(9, 1, null)));
		// h:3 was inserted with MONITOR_STATUS 1 and comes back as ADDED, and display names are
		// joined from AM_ManagedObject by resource id.
		assertEquals(List.of("node_h:1=One", "node_h:3=Three"), names(dao.getMonitorsOfStatus(9, 0, ADDED)));
	}

	@Test
	void unknownResourceIdIsAFetchErrorCausedByNotFound() {
		// 990000009 lies in the cleaned range, so no row exists; the not-found error must arrive
		// wrapped as the cause of a fetch error, not as null.
		PrometheusException e = assertThrows(PrometheusException.class, () -> dao.getMonitor(990000009));
		assertEquals(PrometheusErrorCode.PROMETHEUS_MONITOR_FETCH_ERROR, e.getErrorCode());
		assertEquals(PrometheusErrorCode.PROMETHEUS_MONITOR_NOT_FOUND, ((PrometheusException) e.getCause()).getErrorCode());
	}

	// A managed server (server 3) queues its update and deletes, narrowed to MASID 3, for the
	// admin server; main below runs them in a JVM whose home says am.server.type=MAS.
	@Test
	void managedServerQueuesItsStatementsForTheAdminServer(@TempDir Path home) throws Exception {
		// Configuration is found at webnms.rootdir/../conf, as the copy from this JVM's rootdir
		// shows; the child gets home/working as rootdir, so it reads the files written here and
		// writes its queue into working.
		Files.createDirectories(home.resolve("conf"));
		Files.createDirectories(home.resolve("working"));
		Files.copy(Paths.get(System.getProperty("webnms.rootdir"), "..", "conf", "database_params.conf"), home.resolve("conf/database_params.conf"));
		Files.writeString(home.resolve("conf/AMServer.properties"), "am.server.type=MAS\nam.server.startresidrange=30000000\n");
		// The child uses the same java binary and classpath, and stderr is merged so a failing
		// exit shows its whole output in the assertion message.
		Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Dwebnms.rootdir=" + home.resolve("working"), getClass().getName()).redirectErrorStream(true).start();
		// Reading the output to the end before waitFor keeps the child from blocking on a full
		// pipe.
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(0, run.waitFor(), output);

		List<String> queued = Files.readAllLines(home.resolve("working/MASUpdateQueries.txt"));
		// Three statements for four calls, so the save queues nothing; values are written in
		// literally, with the quote of o'job doubled and ADDED as MONITOR_STATUS = 1.
		assertEquals(List.of(
				"UPDATE AM_PROMETHEUS_DISCOVERED_MONITORS SET RESOURCEID = 990000004, MONITOR_STATUS = 1, SCRAPEURL = 'http://h:1/metrics' WHERE PROM_ID = 11 AND MASID = 3 AND MONITOR_TYPE = 'PROMETHEUS' AND JOB = 'o''job' AND INSTANCE = 'h:1'",
				"DELETE FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE PROM_ID = 11 AND MASID = 3 AND JOB = 'o''job' AND INSTANCE = 'h:1' AND MONITOR_STATUS = 1",
				"DELETE FROM AM_PROMETHEUS_DISCOVERED_MONITORS WHERE RESOURCEID = 990000004 AND MASID = 3"), queued);
		// Running each queued statement on the test database makes a statement it rejects fail the
		// test, not only a text mismatch.
		for (String statement : queued) {
			exec(statement);
		}
	}

	/**
	 * Entry point for the child JVM only: save, update to ADDED with resource id 990000004, delete
	 * by status ADDED, then delete by resource id, giving the queued lines in that order.
	 */
	public static void main(String[] args) {
		PrometheusMonitorDAO dao = new PrometheusMonitorDAO();
		PrometheusMonitor monitor = monitor(11, "o'job", "h:1", DISCOVERED, -1);
		dao.saveMonitor(monitor);
		monitor.setResourceid(990000004);
		monitor.setStatus(ADDED.toString());
		dao.updateMonitor(monitor);
		dao.deleteMonitor(monitor, ADDED);
		dao.deleteMonitor(990000004);
	}
}
