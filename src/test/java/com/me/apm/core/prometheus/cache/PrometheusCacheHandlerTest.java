/*
 * Exercises PrometheusCacheHandler against the database. Monitors saved through
 * PrometheusMonitorDAO are loaded by initializePrometheusCache, and the cache then answers by
 * resource id or by Prometheus id, job and instance. The specific-monitoring list is checked both
 * through the handler and in AM_PROMETHEUS_SPECIFICMONITORING_INSTANCES. The tables are rebuilt
 * before and after the test, so its rows never reach other test classes.
 */
package com.me.apm.core.prometheus.cache;

import static com.me.apm.core.prometheus.PromTestDB.count;
import static com.me.apm.core.prometheus.PromTestDB.exec;
import static com.me.apm.core.prometheus.PromTestDB.monitor;
import static com.me.apm.core.prometheus.PrometheusMOStatus.ADDED;
import static com.me.apm.core.prometheus.PrometheusMOStatus.DISCOVERED;
import static org.junit.jupiter.api.Assertions.*;

import com.me.apm.core.prometheus.PromTestDB;
import com.me.apm.core.prometheus.dao.PrometheusMonitorDAO;
import com.me.apm.core.prometheus.model.PrometheusMonitor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class PrometheusCacheHandlerTest {

	/**
	 * Counts the specific-monitoring rows for Prometheus id 5, the id every monitor in this test
	 * uses.
	 */
	private static final String SPECIFIC = "SELECT COUNT(*) FROM AM_PROMETHEUS_SPECIFICMONITORING_INSTANCES WHERE PROMETHEUS_ID = 5";

	@AfterAll
	static void cleanUp() throws Exception {
		PromTestDB.recreateTables();
	}

	@Test
	void cacheAnswersFromStoredMonitorsAndSpecificInstances() throws Exception {
		PromTestDB.recreateTables();
		PrometheusMonitorDAO dao = new PrometheusMonitorDAO();
		dao.saveMonitor(monitor(5, "node", "h:1", ADDED, 990000011));
		dao.saveMonitor(monitor(5, "node", "h:2", DISCOVERED, -1));
		PrometheusCacheHandler.initializePrometheusCache();
		// No integration row exists yet; after the direct insert the handler reports one without
		// the cache being loaded again.
		assertFalse(PrometheusCacheHandler.isPrometheusIntegrationAdded());
		exec("INSERT INTO AM_PROMETHEUS_INTEGRATIONS (PROMETHEUS_ID, DISPLAYNAME) VALUES (5, 'prom')");
		assertTrue(PrometheusCacheHandler.isPrometheusIntegrationAdded());

		assertTrue(PrometheusCacheHandler.isMonitorAddedbyPrometheus(990000011));
		// The DISCOVERED monitor with resid -1 is found by job and instance, but -1 does not count
		// as a monitor added by Prometheus.
		assertFalse(PrometheusCacheHandler.isMonitorAddedbyPrometheus(-1));
		assertTrue(PrometheusCacheHandler.isJobInstanceAddedAsMonitor(5, "node", "h:2"));
		// The same job and instance under another Prometheus id do not match.
		assertFalse(PrometheusCacheHandler.isJobInstanceAddedAsMonitor(6, "node", "h:2"));

		PrometheusMonitor added = monitor(5, "node", "h:3", ADDED, 990000012);
		// Monitors added or deleted through the handler change both lookups at once, by job and
		// instance and by resource id.
		PrometheusCacheHandler.addMonitorsInCache(added);
		assertTrue(PrometheusCacheHandler.isJobInstanceAddedAsMonitor(5, "node", "h:3"));
		assertTrue(PrometheusCacheHandler.isMonitorAddedbyPrometheus(990000012));
		PrometheusCacheHandler.deleteMonitorFromCache(added);
		assertFalse(PrometheusCacheHandler.isJobInstanceAddedAsMonitor(5, "node", "h:3"));
		assertFalse(PrometheusCacheHandler.isMonitorAddedbyPrometheus(990000012));

		PrometheusCacheHandler.addToSpecficMonitorsList(5, "node", "h:1");
		// Adding the same instance twice still leaves a single row.
		PrometheusCacheHandler.addToSpecficMonitorsList(5, "node", "h:1");
		assertEquals(1, count(SPECIFIC));
		assertTrue(PrometheusCacheHandler.isAddedForSpecificMonitoring(5, "node", "h:1"));
		// Removing it deletes the table row as well as the cached entry.
		PrometheusCacheHandler.removeFromSpecificMonitors(5, "node", "h:1");
		assertEquals(0, count(SPECIFIC));
		assertFalse(PrometheusCacheHandler.isAddedForSpecificMonitoring(5, "node", "h:1"));

		// a row that another server put there is found in the table
		exec("INSERT INTO AM_PROMETHEUS_SPECIFICMONITORING_INSTANCES (PROMETHEUS_ID, MASID, JOB, INSTANCE) VALUES (5, 2, 'node', 'h:9')");
		assertTrue(PrometheusCacheHandler.isAddedForSpecificMonitoring(5, "node", "h:9"));
	}
}
