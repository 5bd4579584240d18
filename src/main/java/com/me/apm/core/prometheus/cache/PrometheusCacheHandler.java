/*
 * Keeps static in-memory caches of Prometheus monitors and of the job-instance pairs chosen for
 * specific monitoring, backed by the PrometheusManagerAPI and the
 * AM_PROMETHEUS_SPECIFICMONITORING_INSTANCES table. At startup, initializePrometheusCache loads
 * all monitors into promIdVsmoData and addedMonitorResIds and records whether any integration
 * exists. The add and delete methods then keep those collections in step as monitors change.
 * Specific-monitoring entries are cached lazily: isAddedForSpecificMonitoring checks the map,
 * falls back to a SELECT and caches any hit. The add and remove methods call it first, so they
 * insert only missing rows and delete only present ones.
 */
package com.me.apm.core.prometheus.cache;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.me.apm.core.common.api.CoreAPIFactory;
import com.me.apm.core.prometheus.PromUtils;
import com.me.apm.core.prometheus.PrometheusManagerAPI;
import com.me.apm.core.prometheus.model.PrometheusMonitor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/*
 * This class acts as repository for the Prometheus Integration added and its
 * monitors
 */
public class PrometheusCacheHandler {
	// resourceID's of all added prometheus monitors
	private static List<Long> addedMonitorResIds = new Vector<Long>();

	// Key = prometheusid ; value = list of all specific monitors (job-instance) monitored for prometheus
	private static Map<Long, List<String>> specificMonitorsList = new Hashtable<Long, List<String>>();

	// Key = prometheusid ; value = list of all monitors (job-instance) under prometheus
	private static Map<Long, List<String>> promIdVsmoData = new Hashtable<Long, List<String>>();

	// Whether prometheus added before or not
	private static boolean isPrometheusIntegrationAdded = false;

	/**
	 * Monitors are cached before the integration flag is read, and the two logged collections show
	 * what was loaded.
	 */
	public static void initializePrometheusCache() {
		cacheMonitorsData();
		initPrometheusIntegrationState();
		AMLog.debug("Prometheus cache initialization completed.");
		AMLog.info("PrometheusCacheHandler :: promIdVsmoData=" + promIdVsmoData);
		AMLog.info("PrometheusCacheHandler :: addedMonitorResIds=" + addedMonitorResIds);
	}

	private static void initPrometheusIntegrationState() {
		// True when getAllPrometheus returns at least one entry; an empty result leaves the flag
		// false.
		isPrometheusIntegrationAdded = CoreAPIFactory.getPrometheusManagerAPI().getAllPrometheus().size() > 0;
	}

	public static boolean isPrometheusIntegrationAdded() {
		// Read afresh, so an integration added or deleted after startup shows at once
		initPrometheusIntegrationState();
		return isPrometheusIntegrationAdded;
	}

	private static void cacheMonitorsData() {
		try {
			PrometheusManagerAPI promManager = CoreAPIFactory.getPrometheusManagerAPI();
			List<PrometheusMonitor> monitors = promManager.getAllMonitors();
			// A failure on one monitor is caught inside addMonitorsInCache, so the loop goes on;
			// only a failure while fetching the list stops caching, and it leaves whatever was
			// already added.
			for (PrometheusMonitor monitor : monitors) {
				addMonitorsInCache(monitor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addMonitorsInCache(PrometheusMonitor monitor) {
		try {
			Long promId = monitor.getPrometheusId();
			// Get-or-create: for promId 5 with no entry, a new Vector is made, given the MO name
			// and stored under 5; a second monitor for 5 appends to that same list, and the put
			// re-stores the same reference.
			List<String> moList = promIdVsmoData.get(promId);
			if (moList == null) {
				moList = new Vector<>();
			}
			moList.add(monitor.getMOName());
			promIdVsmoData.put(promId, moList);
			long resourceid = monitor.getResourceid();
			// A resource id of -1 is never recorded, and the contains check keeps each id at most
			// once; the long is autoboxed to Long for both calls.
			if (resourceid != -1L && !addedMonitorResIds.contains(resourceid)) {
				addedMonitorResIds.add(resourceid);
			}
			AMLog.info("PrometheusCacheHandler : Adding MO " + monitor.getResourceid() + " : CacheData="
					+ promIdVsmoData + " : ResIdList=" + addedMonitorResIds + " : specificMonitorsList="
					+ specificMonitorsList);
		} catch (Exception e) {
			AMLog.debug("PromUtils : addMonitorsInCache() : Exception :: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static void deleteMonitorFromCache(PrometheusMonitor monitor) {
		try {
			// If no list exists for this Prometheus id, for example after
			// deletePrometheusDataFromCache, get returns null and remove throws a
			// NullPointerException. The catch below handles it, so the resource id on the next
			// line is then not removed.
			List<String> moList = promIdVsmoData.get(monitor.getPrometheusId());
			moList.remove(monitor.getMOName());
			// Long.valueOf makes List.remove(Object) apply, removing by value; a bare long would
			// select remove(int index) instead.
			addedMonitorResIds.remove(Long.valueOf(monitor.getResourceid()));
			AMLog.info("PrometheusCacheHandler : Removing MO " + monitor.getResourceid() + " : CacheData="
					+ promIdVsmoData + " : ResIdList=" + addedMonitorResIds);
		} catch (Exception e) {
			AMLog.debug("PrometheusCacheHandler : deletePromMonitor() : Exception :: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * Delete PrometheusID and its respective monitors (JOB-INSTANCE) used for
	 * specific monitoring from the cache
	 */
	public static void deletePrometheusDataFromCache(long prometheusId) {
		try {
			// Removing an absent key is a no-op for Hashtable. The monitors' resource ids stay in
			// addedMonitorResIds, since only deleteMonitorFromCache removes them.
			promIdVsmoData.remove(prometheusId);
			specificMonitorsList.remove(prometheusId);
			AMLog.info("PrometheusCacheHandler : Removing PrometheusID " + prometheusId + " : CacheData="
					+ promIdVsmoData + " : ResIdList=" + addedMonitorResIds + " : specificMonitorsList="
					+ specificMonitorsList);
		} catch (Exception e) {
			AMLog.debug("PrometheusCacheHandler : deletePrometheusDataFromCache() : Exception :: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * Check whether the monitor has already added or not (only monitors with
	 * resourceid != -1 are tracked)
	 */
	public static boolean isMonitorAddedbyPrometheus(long resid) {
		// The long is autoboxed, so contains compares by Long.equals, i.e. by value.
		return addedMonitorResIds.contains(resid);
	}

	/*
	 * JOB-INSTANCES are used to uniquely identify a monitor
	 */
	public static boolean isJobInstanceAddedAsMonitor(long prometheusId, String job, String instance) {
		List<String> moList = promIdVsmoData.get(prometheusId);
		AMLog.info("PrometheusCacheHandler : checking instance " + PromUtils.getMONameOfJobInstance(job, instance)
				+ " in  : promIdVsmoData=" + promIdVsmoData);
		// A missing list gives false; otherwise the stored MO name must equal the string
		// PromUtils.getMONameOfJobInstance builds from job and instance.
		return moList != null && moList.contains(PromUtils.getMONameOfJobInstance(job, instance));
	}

	public static void addToSpecficMonitorsList(long prometheusId, String job, String instance) {
		PreparedStatement ps = null;
		// The pre-check may itself query the table and fill the cache; a pair already present
		// causes no second insert.
		if(isAddedForSpecificMonitoring(
				prometheusId, job, instance
				)) {
			return;
		}
		try {
			String query = "INSERT INTO AM_PROMETHEUS_SPECIFICMONITORING_INSTANCES (PROMETHEUS_ID, MASID, JOB, INSTANCE) VALUES (?, ?, ?, ?)";
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setLong(1, prometheusId);
			// The row records which managed server index it was added from.
			int masId = EnterpriseUtil.getManagedServerIndex();
			ps.setInt(2, masId);
			ps.setString(3, job);
			ps.setString(4, instance);
			AMConnectionPool.executeUpdateStmt(ps);

			// The cache is updated only after the insert returns without an exception, so a failed
			// insert leaves the map unchanged.
			List<String> moList = specificMonitorsList.get(prometheusId);
			if (moList == null) {
				moList = new Vector<String>();
			}
			moList.add(PromUtils.getMONameOfJobInstance(job, instance));
			specificMonitorsList.put(prometheusId, moList);

			AMLog.info("PrometheusCacheHandler : Adding instance " + PromUtils.getMONameOfJobInstance(job, instance)
					+ " in : specficMonitors=" + specificMonitorsList);

		} catch (Exception e) {
			AMLog.debug("PrometheusCacheHandler : Exception in adding instance "
					+ PromUtils.getMONameOfJobInstance(job, instance) + " : prometheusId=" + prometheusId);
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, releasing the statement taken from the pool.
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
	
	/**
	 * Return true if the instance data is added for specific monitoring
	 * Returns true if JOB-INSTANCE entry available in AM_PROMETHEUS_SPECIFICMONITORING_INSTANCES table
	 */
	public static boolean isAddedForSpecificMonitoring(long prometheusId, String job, String instance) {
		// Cache hit answers without touching the database.
		List<String> moList = specificMonitorsList.get(prometheusId);
		if (moList != null && moList.contains(PromUtils.getMONameOfJobInstance(job, instance))) {
			return true;
		}
		
		boolean toReturn = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String query = "SELECT INSTANCE FROM AM_PROMETHEUS_SPECIFICMONITORING_INSTANCES WHERE PROMETHEUS_ID = ? AND JOB = ? AND INSTANCE = ?";
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setLong(1, prometheusId);
			ps.setString(2, job);
			ps.setString(3, instance);
			rs = AMConnectionPool.executeQuery(ps);
			// One matching row is enough; caching the name here lets later calls take the fast
			// path above.
			if (rs.next()) {
				
				moList = specificMonitorsList.get(prometheusId);
				if (moList == null) {
					moList = new Vector<String>();
				}
				moList.add(PromUtils.getMONameOfJobInstance(job, instance));
				specificMonitorsList.put(prometheusId, moList);
				toReturn = true;
				
				AMLog.info("PrometheusCacheHandler : Adding instance " + PromUtils.getMONameOfJobInstance(job, instance)
						+ " in : specficMonitors=" + specificMonitorsList);
			}
	
		} catch (Exception e) {
			// On any database error toReturn stays false, so addToSpecficMonitorsList would try an
			// insert and removeFromSpecificMonitors would return early.
			AMLog.debug("PrometheusCacheHandler : Exception while checking instance "
					+ PromUtils.getMONameOfJobInstance(job, instance) + " : prometheusId=" + prometheusId);
			e.printStackTrace();
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		return toReturn;
	}
	
	public static void removeFromSpecificMonitors(long prometheusId, String job, String instance) {
		PreparedStatement ps = null;
		// Nothing is deleted unless the pair is in the cache or the table.
		if(!isAddedForSpecificMonitoring(
				prometheusId, job, instance
				)) {
			return;
		}
		try {
			String query = "DELETE FROM AM_PROMETHEUS_SPECIFICMONITORING_INSTANCES WHERE PROMETHEUS_ID = ? AND JOB = ? AND INSTANCE = ?";
			ps = AMConnectionPool.getPreparedStatement(query);
			ps.setLong(1, prometheusId);
			ps.setString(2, job);
			ps.setString(3, instance);
			AMConnectionPool.executeUpdateStmt(ps);
			
			// isAddedForSpecificMonitoring returned true only once the list under prometheusId
			// held this name, so moList is that list and the put re-stores the same reference.
			List<String> moList = specificMonitorsList.get(prometheusId);
			moList.remove(PromUtils.getMONameOfJobInstance(job, instance));
			specificMonitorsList.put(prometheusId, moList);

			AMLog.info("PrometheusCacheHandler : Remove instance " + PromUtils.getMONameOfJobInstance(job, instance)
					+ " in : specficMonitors=" + specificMonitorsList);

		} catch (Exception e) {
			AMLog.debug("PrometheusCacheHandler : Exception while remove instance "
					+ PromUtils.getMONameOfJobInstance(job, instance) + " : prometheusId=" + prometheusId);
			e.printStackTrace();
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}

}
