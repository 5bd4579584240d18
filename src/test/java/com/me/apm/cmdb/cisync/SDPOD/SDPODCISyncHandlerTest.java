/*
 * Runs SDPODCISyncHandler.processData against a service desk process started from
 * stubs/ServiceDeskStandIn.java and a real database, then checks what it leaves behind: the job id
 * file, the bulk data and zip files, and the AM_CMDB_CI rows that map monitor ids to CI ids. setUp
 * reads the port from conf/helpdesk.properties, starts that process, recreates the CMDB tables and
 * waits until the port accepts connections. A daemon thread copies every line the process prints
 * as "imported <ciId> <json>" into imported, and tests join that map with AM_CMDB_CI through
 * ciIds(). Monitors are inserted between BASE and BASE + 9999 and removed after each test.
 */
package com.me.apm.cmdb.cisync.SDPOD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.handler.RequestHandler;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.response.HelpDeskResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sync against the service desk stand-in (stubs/ServiceDeskStandIn.java), started on the port
 * that conf/helpdesk.properties gives the client. Monitors get ids from 987650000 on.
 */
class SDPODCISyncHandlerTest {

	/**
	 * The parent of webnms.rootdir; conf/helpdesk.properties and conf/schema.sql are read from
	 * here, and it is the working directory of the service desk process.
	 */
	private static final String HOME = System.getProperty("webnms.rootdir") + File.separator + "..";
	/**
	 * Every monitor the tests insert has a RESOURCEID from BASE to BASE + 9999, the range that
	 * cleanUp and ciIds() use, so rows outside it are never touched.
	 */
	private static final long BASE = 987650000L;
	private static final File JOB_ID_FILE = new File(HelpDeskConstants.SDPCLOUD_JOBID_FILE);
	private static Process standIn;
	/**
	 * Keyed by CI id. The reader thread writes it while tests read it, hence the concurrent map;
	 * entries are never removed, so CIs imported by earlier tests stay in it.
	 */
	private static final Map<Long, JSONObject> imported = new ConcurrentHashMap<>();

	@BeforeAll
	static void setUp() throws Exception {
		Properties helpDeskProps = new Properties();
		try (InputStream in = new FileInputStream(HOME + "/conf/helpdesk.properties")) {
			helpDeskProps.load(in);
		}
		String url = helpDeskProps.getProperty("url");
		int port = URI.create(url).getPort();
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServiceDeskStandIn.java", String.valueOf(port)).directory(new File(HOME)).start();
		// split(" ")[1] is the CI id, and the split with limit 3 keeps the JSON whole even when it
		// holds spaces; other lines are dropped. The thread is a daemon so it never keeps the test
		// JVM alive.
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(standIn.getInputStream())).lines().filter(line -> line.startsWith("imported "))
				.forEach(line -> imported.put(Long.parseLong(line.split(" ")[1]), new JSONObject(line.split(" ", 3)[2]))));
		reader.setDaemon(true);
		reader.start();
		// The CMDB tables are dropped and built again from schema.sql so each run starts empty,
		// while AM_ManagedObject is only created when missing and keeps its existing rows.
		exec("DROP TABLE IF EXISTS AM_CMDB_CI, AM_CMDB_CITYPE_MAPPING, AM_CMDB_FIELDS_MAPPING");
		for (String statement : Files.readString(Paths.get(HOME, "conf", "schema.sql")).split(";")) {
			if (statement.contains("CREATE TABLE AM_ManagedObject")) {
				exec(statement.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));
			} else if (statement.contains("AM_CMDB_")) {
				exec(statement);
			}
		}
		// Tries every 200 ms and fails after 150 attempts, about 30 s, if nothing accepts
		// connections on the port.
		for (int wait = 0; ; wait++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				assertTrue(wait < 150, "the stand-in did not start");
				Thread.sleep(200);
			}
		}
	}

	@AfterEach
	void cleanUp() throws Exception {
		exec("DELETE FROM AM_ManagedObject WHERE RESOURCEID BETWEEN " + BASE + " AND " + (BASE + 9999));
		exec("DELETE FROM AM_CMDB_CI WHERE RESOURCEID BETWEEN " + BASE + " AND " + (BASE + 9999));
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	// 31 Linux monitors (two batches), two Windows monitors named alike, one of an unmapped type
	@Test
	void sendsMonitorsAndStoresTheirCIIds() throws Exception {
		addLinuxMonitors(31);
		exec("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE, DESCRIPTION) VALUES (" + (BASE + 100) + ", 'db', 'db', 'Windows', 'first'), ("
				+ (BASE + 101) + ", 'DB', 'DB', 'Windows', 'second'), (" + (BASE + 102) + ", 'site', 'site', 'URL', 'no CI type')");
		// 33 CIs are expected: 31 Linux and both Windows monitors, while the URL type has no CI
		// mapping and gets no row. The second Windows monitor, whose name differs from the first
		// only in case, is sent as its name, an underscore and its RESOURCEID.
		new SDPODCISyncHandler().processData(0, 0);
		// Right after processData the job id file exists while the bulk data directory is empty
		// and APM_CMDB.zip is gone, so only the job id is left for the poll.
		assertTrue(JOB_ID_FILE.exists());
		assertEquals(0, new File(HelpDeskConstants.BULK_DATA_DIRECTORY).list().length);
		assertFalse(new File(HelpDeskConstants.SDPCLOUD_ZIP_FILE_DIRECTORY, "APM_CMDB.zip").exists());
		awaitPoll();
		assertTrue(pollTimersEnd());
		Map<Long, Long> ciIds = ciIds();
		assertEquals(33, ciIds.size());
		assertFalse(ciIds.containsKey(BASE + 102));
		// BASE + 30 is the 31st and last Linux monitor, which falls in the second batch.
		JSONObject lastOfSecondBatch = imported.get(ciIds.get(BASE + 30)).getJSONObject("ci_linux_server");
		assertEquals("lnx-30", lastOfSecondBatch.getString("name"));
		assertEquals("desc-30", lastOfSecondBatch.getString("description"));
		assertEquals("db", imported.get(ciIds.get(BASE + 100)).getJSONObject("ci_windows_server").getString("name"));
		assertEquals("DB_" + (BASE + 101), imported.get(ciIds.get(BASE + 101)).getJSONObject("ci_windows_server").getString("name"));
	}

	// The stand-in takes at most 1000 files per import
	@Test
	void refusedUploadLeavesNoJobAndNoFiles() throws Exception {
		// 1001 monitors exceed the 1000 files the server takes, so the upload is refused and
		// neither a job id nor any data file may remain.
		addLinuxMonitors(1001);
		new SDPODCISyncHandler().processData(0, 0);
		assertFalse(JOB_ID_FILE.exists());
		assertEquals(0, new File(HelpDeskConstants.BULK_DATA_DIRECTORY).list().length);
		assertFalse(new File(HelpDeskConstants.SDPCLOUD_ZIP_FILE_DIRECTORY, "APM_CMDB.zip").exists());
	}

	// A CI without a name fails at the service desk
	@Test
	void failedImportOfACIStoresNoRow() throws Exception {
		// The first monitor has no DISPLAYNAME, so its CI has no name and fails; only BASE + 1
		// gets a row.
		exec("INSERT INTO AM_ManagedObject (RESOURCEID, TYPE) VALUES (" + BASE + ", 'Linux')");
		exec("INSERT INTO AM_ManagedObject (RESOURCEID, DISPLAYNAME, TYPE) VALUES (" + (BASE + 1) + ", 'web', 'Linux')");
		new SDPODCISyncHandler().processData(0, 0);
		awaitPoll();
		assertEquals(Set.of(BASE + 1), ciIds().keySet());
	}

	// A page of the import history that can't be stored is tried again; after three failures the
	// sync stops and keeps the job id file
	@Test
	void historyThatCannotBeStoredKeepsTheJobIdFile() throws Exception {
		addLinuxMonitors(1);
		new SDPODCISyncHandler().processData(0, 0);
		// Renaming the table after the upload makes storing the import history fail during the
		// poll; finally renames it back so cleanUp and later tests find the table. delete()
		// returning true proves the job id file was kept.
		exec("ALTER TABLE AM_CMDB_CI RENAME TO AM_CMDB_CI_AWAY");
		try {
			assertTrue(pollTimersEnd());
			assertTrue(JOB_ID_FILE.delete());
		} finally {
			exec("ALTER TABLE AM_CMDB_CI_AWAY RENAME TO AM_CMDB_CI");
		}
	}

	// An answer without a body, an error or not, reaches the sync with its status and no record
	@Test
	void answerWithoutABodyHasItsStatusAndNoRecord() throws Exception {
		// Port 0 lets the system choose a free port. The handler answers with the status named in
		// the path, e.g. /404 gives 404, and length -1, which sends no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), -1);
			exchange.close();
		});
		server.start();
		try {
			for (int status : new int[] {404, 200}) {
				HelpDeskResponse response = new RequestHandler("http://127.0.0.1:" + server.getAddress().getPort(), "token").sendRequest(new HelpDeskRequest("GET", "/" + status, null, null));
				assertEquals(status, response.getStatusCode());
				assertTrue(response.getRecords().isEmpty());
			}
		} finally {
			server.stop(0);
		}
	}

	// Linux monitors lnx-00, lnx-01, ... (description desc-00, ...) from BASE on
	private static void addLinuxMonitors(int count) throws Exception {
		// PostgreSQL's generate_series yields 0 to count - 1, so count 31 gives RESOURCEIDs BASE
		// to BASE + 30 and names lnx-00 to lnx-30.
		exec("INSERT INTO AM_ManagedObject (RESOURCEID, RESOURCENAME, DISPLAYNAME, TYPE, DESCRIPTION) SELECT " + BASE
				+ " + g, 'lnx-' || lpad(g::text, 2, '0'), 'lnx-' || lpad(g::text, 2, '0'), 'Linux', 'desc-' || lpad(g::text, 2, '0') FROM generate_series(0, " + (count - 1) + ") g");
	}

	// The first poll runs 10 s after the upload
	private static void awaitPoll() throws Exception {
		// Returns once the job id file is gone; checks every 100 ms and fails after 300 checks,
		// about 30 s, which leaves room for the first poll 10 s after the upload.
		for (int wait = 0; JOB_ID_FILE.exists(); wait++) {
			assertTrue(wait < 300, "the import job was not polled to its end");
			Thread.sleep(100);
		}
	}

	// Waits up to 30 s for the threads of the poll timers to end; false when one is still running
	private static boolean pollTimersEnd() throws Exception {
		// Each SDPOD_ZIP_API thread is waited for in turn, up to 30 s each, so with several
		// threads the total wait can exceed 30 s.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SDPOD_ZIP_API")) {
				thread.join(30000);
				if (thread.isAlive()) {
					return false;
				}
			}
		}
		return true;
	}

	private static Map<Long, Long> ciIds() throws Exception {
		Map<Long, Long> ciIds = new HashMap<>();
		// A monitor without a row is absent from the map rather than mapped to 0.
		try (ResultSet rs = AMConnectionPool.executeQueryStmt("SELECT RESOURCEID, CIID FROM AM_CMDB_CI WHERE RESOURCEID BETWEEN " + BASE + " AND " + (BASE + 9999))) {
			while (rs.next()) {
				ciIds.put(rs.getLong("RESOURCEID"), rs.getLong("CIID"));
			}
		}
		return ciIds;
	}

	private static void exec(String sql) throws Exception {
		try (PreparedStatement ps = AMConnectionPool.getPreparedStatement(sql)) {
			ps.execute();
		}
	}
}
