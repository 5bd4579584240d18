/*
 * Checks the API and SSH Prometheus data collectors against a local HTTP server that answers like
 * the Prometheus query API and an Apache SSHD server on this host. Both servers, plus a port left
 * closed, are started once for all tests. Each test builds a Prometheus model pointing at them and
 * inspects the PrometheusQueryResult mapped to each query name: success flag, HTTP code, error
 * key, localized message and parsed JSON. The SSH collector reaches the same HTTP server from the
 * SSH host, so its results are expected to equal the API ones.
 */
package com.me.apm.core.prometheus.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.me.apm.core.prometheus.model.Prometheus;
import com.me.apm.core.prometheus.model.PrometheusQueryResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrometheusMonitorDCTest {

	/**
	 * The only Authorization value answer accepts, so the password "pw" passes and any other gets
	 * 401.
	 */
	private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("prom:pw".getBytes());
	/**
	 * rate carries quotes, braces and a space to test that encoding survives the round trip; bad
	 * has one more "(" than ")", so it gets 400; page gets the HTML reply.
	 */
	private static final Map<String, String> QUERIES = Map.of("up", "up", "rate", "sum(rate(x{job=\"a b\"}[1m]))", "bad", "sum(up", "page", "page");

	private static HttpServer http;
	private static SshServer sshd;
	private static int closedPort;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system pick a free port, which the tests read back through getAddress.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", PrometheusMonitorDCTest::answer);
		http.start();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only user ssh with password sshpw logs in, which the wrong-password test relies on.
		sshd.setPasswordAuthenticator((user, password, session) -> "ssh".equals(user) && "sshpw".equals(password));
		// /bin/sh runs each command; where a pty was asked for (it sets TERM), under script, which
		// gives the command a terminal as a real sshd does
		sshd.setCommandFactory((channel, command) -> ProcessShellCommandFactory.INSTANCE.createCommand(channel, channel.getEnvironment().getEnv().containsKey("TERM")
				? "script -qec '" + command.replace("'", "'\\''") + "' /dev/null < /dev/null" : command));
		sshd.start();
		// Binding and at once closing a socket yields a port this test leaves unused, so
		// connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
	}

	@AfterAll
	static void stop() throws IOException {
		http.stop(0);
		sshd.stop();
	}

	// Answers as the Prometheus API does: 401 without the credentials, the readiness text, a
	// result naming the query, or 400 for unbalanced parentheses; the query "page" gets an HTML
	// page with 200, as a proxy may send
	private static void answer(HttpExchange exchange) throws IOException {
		// For a request without a query, such as the readiness path, getRawQuery is null and
		// String.valueOf makes it "null"; stripping the leading query= means a single query
		// parameter is expected.
		String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()).replaceFirst("^query=", ""), StandardCharsets.UTF_8);
		int code = 200;
		String body;
		// Credentials are checked first, so even the readiness path needs them.
		if (!AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			code = 401;
			body = "Unauthorized\n";
		} else if ("/-/ready".equals(exchange.getRequestURI().getPath())) {
			body = "Prometheus Server is Ready.\n";
		} else if ("page".equals(query)) {
			body = "<html><body>proxy login</body></html>";
		} else if (query.chars().filter(c -> c == '(').count() != query.chars().filter(c -> c == ')').count()) {
			code = 400;
			body = "{\"status\":\"error\",\"errorType\":\"bad_data\",\"error\":\"parse error: unclosed left parenthesis\"}";
		} else {
			// The query goes in through a Gson JsonObject, so its quotes are escaped, and queryOf
			// can read back exactly the text the server decoded.
			JsonObject metric = new JsonObject();
			metric.addProperty("query", query);
			body = "{\"status\":\"success\",\"data\":{\"resultType\":\"vector\",\"result\":[{\"metric\":" + metric + ",\"value\":[0,\"1\"]}]}}";
		}
		// The length given to sendResponseHeaders is the UTF-8 byte count, not the character
		// count.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static Prometheus prometheus(String host, int port, String password, String sshPassword) {
		// SSH always aims at the local sshd as user ssh; false and the two nulls leave key
		// authentication off, which the key test turns on with true, a passphrase and a PEM.
		return new Prometheus("prom1", "http://" + host + ":" + port, new Prometheus.ApiParams(host, port, "/", "http", true, "prom", password),
				new Prometheus.SshParams("127.0.0.1", "ssh", sshPassword, "$", sshd.getPort(), 10, false, null, null));
	}

	private static Map<String, PrometheusQueryResult> api(String host, int port, String password, Map<String, String> queries) {
		return new APIPrometheusMonitorDC(prometheus(host, port, password, null)).getData(queries);
	}

	private static Map<String, PrometheusQueryResult> ssh(int port, String sshPassword) {
		// The API part always uses the right password, so only the SSH password and the Prometheus
		// port vary.
		return new SSHPrometheusMonitorDC(prometheus("127.0.0.1", port, "pw", sshPassword)).getData(QUERIES);
	}

	private static String queryOf(PrometheusQueryResult result) {
		// Reads result[0].metric.query from the vector the test server builds.
		return result.getJsonResponse().getAsJsonObject("data").getAsJsonArray("result").get(0).getAsJsonObject()
				.getAsJsonObject("metric").get("query").getAsString();
	}

	@Test
	void apiQueriesGetTheirParsedResults() {
		Map<String, PrometheusQueryResult> results = api("127.0.0.1", http.getAddress().getPort(), "pw", QUERIES);
		// Only up and rate succeed; bad and page are checked as failures elsewhere.
		for (String name : new String[] {"up", "rate"}) {
			assertTrue(results.get(name).isDcsuccess());
			assertEquals(200, results.get(name).getResponseCode());
			assertEquals(QUERIES.get(name), queryOf(results.get(name)));
		}
	}

	@Test
	void sshQueriesGiveTheSameResultsAsTheApi() {
		Map<String, PrometheusQueryResult> viaApi = api("127.0.0.1", http.getAddress().getPort(), "pw", QUERIES);
		Map<String, PrometheusQueryResult> viaSsh = ssh(http.getAddress().getPort(), "sshpw");
		// Every query is compared, failures included, so SSH must give the same error keys and
		// parsed JSON as the API.
		for (String name : QUERIES.keySet()) {
			assertEquals(viaApi.get(name).isDcsuccess(), viaSsh.get(name).isDcsuccess(), name);
			assertEquals(viaApi.get(name).getResponseCode(), viaSsh.get(name).getResponseCode(), name);
			assertEquals(viaApi.get(name).getErrorMsg(), viaSsh.get(name).getErrorMsg(), name);
			assertEquals(viaApi.get(name).getJsonResponse(), viaSsh.get(name).getJsonResponse(), name);
		}
	}

	@Test
	void apiBadQueryWrongPasswordAndRefusedPortGiveTheirKeys() {
		int port = http.getAddress().getPort();
		Map<String, PrometheusQueryResult> results = api("127.0.0.1", port, "pw", QUERIES);
		PrometheusQueryResult bad = results.get("bad");
		assertFalse(bad.isDcsuccess());
		assertEquals(400, bad.getResponseCode());
		assertEquals("am.addon.prometheus.dc.api.status.400", bad.getErrorMsg());
		assertEquals("error", bad.getJsonResponse().get("status").getAsString());
		// The localized message embeds the server URL built from host and port.
		assertEquals("The Prometheus server http://127.0.0.1:" + port + " rejected the query as a bad request.", bad.getI18nErrorMsg());
		assertFalse(results.get("page").isDcsuccess());
		// A 200 whose body is not JSON does not count as success and maps to the general
		// unexpected-error key, not a status key.
		assertEquals("am.addon.prometheus.dc.unexpectederror", results.get("page").getErrorMsg());

		PrometheusQueryResult unauthorized = api("127.0.0.1", port, "wrong", Map.of("up", "up")).get("up");
		assertFalse(unauthorized.isDcsuccess());
		assertEquals("am.addon.prometheus.dc.api.status.401", unauthorized.getErrorMsg());

		PrometheusQueryResult refused = api("127.0.0.1", closedPort, "pw", Map.of("up", "up")).get("up");
		assertFalse(refused.isDcsuccess());
		assertEquals("am.addon.prometheus.dc.api.connection.failed", refused.getErrorMsg());
		// The refused-connection message names both the URL and the Prometheus name prom1.
		assertEquals("Unable to connect to the Prometheus server http://127.0.0.1:" + closedPort + " of prom1.", refused.getI18nErrorMsg());
	}

	@Test
	void readinessAnswerIsNotParsed() {
		PrometheusQueryResult ready = new APIPrometheusMonitorDC(prometheus("127.0.0.1", http.getAddress().getPort(), "pw", null))
				.getData(Map.of("ready", ""), "/-/ready").get("ready");
		assertTrue(ready.isDcsuccess());
		assertEquals(200, ready.getResponseCode());
		assertNull(ready.getJsonResponse());
	}

	@Test
	void apiGoesThroughTheProxyUnlessTheHostIsExempt() {
		// These properties are JVM-wide, so the finally block clears them before other tests
		// connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "localhost|*.direct.invalid");
		try {
			// Neither name resolves: only the proxy (the test server) can answer
			assertTrue(api("prometheus.invalid", 9090, "pw", Map.of("up", "up")).get("up").isDcsuccess());
			// *.direct.invalid is exempt, so the collector tries the unresolvable host directly
			// and gets the connection-failed key.
			assertEquals("am.addon.prometheus.dc.api.connection.failed", api("prom.direct.invalid", 9090, "pw", Map.of("up", "up")).get("up").getErrorMsg());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
	}

	@Test
	void sshWrongPasswordWrongPassphraseAndPrometheusDownGiveTheirKeys() throws Exception {
		PrometheusQueryResult login = ssh(http.getAddress().getPort(), "wrong").get("up");
		assertFalse(login.isDcsuccess());
		assertEquals("am.addon.prometheus.dc.ssh.invalid.logincredentials", login.getErrorMsg());
		assertEquals("Invalid SSH login credentials for 127.0.0.1 of prom1.", login.getI18nErrorMsg());

		ByteArrayOutputStream pem = new ByteArrayOutputStream();
		// A fresh 2048-bit RSA key encrypted with the passphrase "right"; the sshd accepts
		// passwords only, and the test pins that a wrong passphrase is reported with its own key.
		KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(pem, "right".getBytes());
		Prometheus keyAuth = new Prometheus("prom1", "http://127.0.0.1:9090", prometheus("127.0.0.1", 9090, "pw", null).getApiParams(), new Prometheus.SshParams("127.0.0.1", "ssh", null, "$", sshd.getPort(), 10, true, "wrong", pem.toString()));
		assertEquals("am.webclient.discovery.host.invalid.passphrase.text", new SSHPrometheusMonitorDC(keyAuth).getData(QUERIES).get("up").getErrorMsg());

		// The SSH login succeeds but the API port is closed, so the error names the API call made
		// from the SSH host.
		PrometheusQueryResult down = ssh(closedPort, "sshpw").get("up");
		assertFalse(down.isDcsuccess());
		assertEquals("am.addon.prometheus.dc.ssh.localapi.connection.failed", down.getErrorMsg());
		assertEquals("Unable to reach the Prometheus API http://127.0.0.1:" + closedPort + " from the SSH host 127.0.0.1 for prom1.", down.getI18nErrorMsg());
	}
}
