/*
 * Drives the library classes from the command line, one subcommand per run, and prints what they
 * return. main reads the subcommand from args[0] and the rest of args by position, then hands off
 * to a static method that calls the server classes directly. Those classes share state with each
 * run: the database behind AMConnectionPool, conf/AMServer.properties and the cached trap status,
 * all found under -Dwebnms.rootdir. The Prometheus queries build an in-memory Prometheus from a
 * URL and so need no stored rows, while monitors and cmdb-sync read and write the database.
 */
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.me.apm.cmdb.cisync.SDPOD.SDPODCISyncHandler;
import com.me.apm.core.actions.traps.TrapHelper;
import com.me.apm.core.prometheus.PrometheusMOStatus;
import com.me.apm.core.prometheus.cache.PrometheusCacheHandler;
import com.me.apm.core.prometheus.dao.PrometheusMonitorDAO;
import com.me.apm.core.prometheus.datacollection.APIPrometheusMonitorDC;
import com.me.apm.core.prometheus.datacollection.PrometheusMonitorDC;
import com.me.apm.core.prometheus.datacollection.SSHPrometheusMonitorDC;
import com.me.apm.core.prometheus.model.Prometheus;
import com.me.apm.core.prometheus.model.PrometheusMonitor;
import com.me.apm.core.prometheus.model.PrometheusQueryResult;
import com.me.helpdesk.constants.HelpDeskConstants;

import java.io.File;
import java.net.URI;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls the library parts as the server does and prints what they give back.
 * Run from the repository root after the build:
 *   java -cp "target/classes:target/lib/*" -Dwebnms.rootdir=working examples/Example.java <subcommand> ...
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With no arguments the switch gets "" and prints the usage. Every subcommand reads its
		// positions without a count check, so a short argument list ends in
		// ArrayIndexOutOfBoundsException.
		switch (args.length > 0 ? args[0] : "") {
		case "trap":
			trap(args[1], Boolean.parseBoolean(args[2]));
			break;
		case "monitors":
			// Everything from args[3] on is an instance, e.g. "monitors 5 node host1:9100
			// host2:9100" gives Prometheus id 5, job node and two instances.
			monitors(Long.parseLong(args[1]), args[2], Arrays.copyOfRange(args, 3, args.length));
			break;
		case "query-api":
			queryApi(args[1], Arrays.copyOfRange(args, 2, args.length));
			break;
		case "query-ssh":
			// Positions 1 to 5 are SSH host, SSH port, user, password and Prometheus URL; the
			// remaining arguments are the name=promql pairs.
			querySsh(args[1], Integer.parseInt(args[2]), args[3], args[4], args[5], Arrays.copyOfRange(args, 6, args.length));
			break;
		case "cmdb-sync":
			cmdbSync();
			break;
		default:
			System.out.println("Subcommands: trap <version> <true|false> | monitors <prometheus id> <job> <instance>..."
					+ " | query-api <prometheus url> <name=promql>... | query-ssh <ssh host> <ssh port> <user> <password> <prometheus url> <name=promql>... | cmdb-sync");
		}
	}

	static void trap(String version, boolean status) {
		// The config key is printed first, so the output names the setting the status is saved
		// under.
		System.out.println("key=" + TrapHelper.getConfigKeyForGlobalTrapActionStatus(version));
		TrapHelper.saveTrapActionStatusInCache(version, status);
		// All three trap fields are printed after the save, so whichever one the save touched can
		// be seen beside the others.
		System.out.println("v1=" + Constants.globalV1Trap + " v2=" + Constants.globalV2Trap + " v3=" + Constants.globalV3Trap);
	}

	// Saves each job-instance as a discovered monitor, adds the first one with a resource id of this
	// server's block, then asks the cache what it knows
	static void monitors(long prometheusId, String job, String[] instances) {
		PrometheusMonitorDAO dao = new PrometheusMonitorDAO();
		PrometheusMonitor first = null;
		for (String instance : instances) {
			PrometheusMonitor monitor = new PrometheusMonitor();
			monitor.setPrometheusId(prometheusId);
			monitor.setJob(job);
			monitor.setInstance(instance);
			monitor.setType("PROMETHEUS");
			// The scrape URL is built from the instance, e.g. instance host1:9100 gets scheme
			// http, that host and port, and path /metrics; it is also the key used to spot an
			// instance stored before.
			monitor.setScrapeUrl("http://" + instance + "/metrics");
			// Every monitor starts as DISCOVERED with resource id -1; only first is changed below.
			monitor.setResourceid(-1);
			monitor.setStatus(PrometheusMOStatus.DISCOVERED.toString());
			// Skipping a scrape URL already stored for this Prometheus lets the subcommand run
			// again with the same arguments without adding a second row.
			if (!dao.isScrapeUrlAlreadyExists(prometheusId, monitor.getScrapeUrl())) {
				dao.saveMonitor(monitor);
			}
			// first is the first instance given, whether it was saved in this run or stored by an
			// earlier one.
			first = first == null ? monitor : first;
		}
		// Server n owns the ids from n * 10000000, so server 3 with Prometheus id 5 gives
		// 30000005; the cache is asked about this same value below.
		long resourceId = EnterpriseUtil.getManagedServerIndex() * 10000000L + prometheusId;
		first.setResourceid(resourceId);
		first.setStatus(PrometheusMOStatus.ADDED.toString());
		dao.updateMonitor(first);
		for (PrometheusMonitor monitor : dao.getMonitorsOfStatus(prometheusId, 0, null)) {
			System.out.println("stored " + monitor.getMOName() + " status=" + monitor.getStatus() + " resourceid=" + monitor.getResourceid());
		}

		// Called only after the saves and the update, so whatever the cache loads from the
		// database at this point includes them.
		PrometheusCacheHandler.initializePrometheusCache();
		System.out.println("integration added=" + PrometheusCacheHandler.isPrometheusIntegrationAdded());
		System.out.println("resource id " + resourceId + " added by Prometheus=" + PrometheusCacheHandler.isMonitorAddedbyPrometheus(resourceId));
		// Every instance is checked, not only first, so the output sets the added one against
		// those left as DISCOVERED.
		for (String instance : instances) {
			System.out.println(job + " " + instance + " added as monitor=" + PrometheusCacheHandler.isJobInstanceAddedAsMonitor(prometheusId, job, instance));
		}
	}

	static void queryApi(String url, String[] queries) {
		// No SSH details are given, so this Prometheus carries only the API parameters taken from
		// the URL.
		printResults(new APIPrometheusMonitorDC(prometheus(url, null)), queries);
	}

	static void querySsh(String sshHost, int sshPort, String user, String password, String url, String[] queries) {
		Prometheus.SshParams ssh = new Prometheus.SshParams(sshHost, user, password, "$", sshPort, 30, false, null, null);
		// The same Prometheus as query-api plus the SSH details, so the two subcommands differ
		// only in the data collector used.
		printResults(new SSHPrometheusMonitorDC(prometheus(url, ssh)), queries);
	}

	// The API's protocol, host, port and path come from the Prometheus URL
	static Prometheus prometheus(String url, Prometheus.SshParams ssh) {
		URI uri = URI.create(url);
		// A URL without a port falls back on its scheme: https gets 443 and any other scheme gets
		// 80, e.g. http on host prom with no port gives port 80.
		int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
		// An empty path becomes "/"; the raw path keeps any percent-escapes as typed.
		String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		return new Prometheus("example", url, new Prometheus.ApiParams(uri.getHost(), port, path, uri.getScheme(), false, null, null), ssh);
	}

	// Runs the name=promql pairs and prints each name's result
	static void printResults(PrometheusMonitorDC dc, String[] queries) {
		// A LinkedHashMap keeps the order of the arguments, so results print in that order; a
		// repeated name keeps its first place but takes its last query.
		Map<String, String> named = new LinkedHashMap<String, String>();
		for (String query : queries) {
			// The split is at the first '=', so the PromQL may itself hold '=', e.g.
			// up=up{job="node"} gives name up and query up{job="node"}. An argument without '='
			// throws StringIndexOutOfBoundsException.
			named.put(query.substring(0, query.indexOf('=')), query.substring(query.indexOf('=') + 1));
		}
		// All queries go to the collector in one call, and each result is then looked up under the
		// name it was given here.
		HashMap<String, PrometheusQueryResult> results = dc.getData(named);
		for (String name : named.keySet()) {
			PrometheusQueryResult result = results.get(name);
			System.out.println(name + ": dcsuccess=" + result.isDcsuccess() + " code=" + result.getResponseCode() + " error=" + result.getErrorMsg() + " message=" + result.getI18nErrorMsg());
			System.out.println("  json=" + result.getJsonResponse());
		}
	}

	// Sends the monitors to the service desk of conf/helpdesk.properties, waits until the import job
	// has been polled to its end (its timer's thread has ended) and prints the CI ids stored
	static void cmdbSync() throws Exception {
		// modTime 0 asks for every mapped monitor, not only those changed recently.
		new SDPODCISyncHandler().processData(0, EnterpriseUtil.getManagedServerIndex());
		// Threads are taken from a snapshot, so only an import thread that is already running is
		// joined; without the join, the System.exit below would end the polling early.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SDPOD_ZIP_API")) {
				thread.join();
			}
		}
		if (new File(HelpDeskConstants.SDPCLOUD_JOBID_FILE).exists()) {
			System.out.println("import history not stored, job id kept in " + HelpDeskConstants.SDPCLOUD_JOBID_FILE);
		}
		// The statement is made on the server's shared connection and closes when rs is closed
		// below.
		ResultSet rs = AMConnectionPool.executeQueryStmt("SELECT RESOURCEID, CIID FROM AM_CMDB_CI ORDER BY RESOURCEID");
		while (rs.next()) {
			System.out.println("AM_CMDB_CI resourceid=" + rs.getLong("RESOURCEID") + " ciid=" + rs.getLong("CIID"));
		}
		rs.close();
		// System.exit ends the JVM even if threads started by the sync are still running.
		System.exit(0);
	}
}
