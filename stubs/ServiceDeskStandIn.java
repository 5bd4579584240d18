/*
 * handle routes requests by method and path segments and takes input_data from the query string
 * for GET and from the body otherwise. upload decodes the multipart zip and keeps one history
 * entry per listed file in jobs, which the status and history GETs then read, so a job id answers
 * only after its upload; unknown ids get 404. No JSON is parsed: value matches the first key of
 * that name at any depth, so a nested "name" or "id" can be taken. Type ids, ids for files without
 * one, and job ids all come from the one counter nextId, starting at 1000.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A stand-in for the cloud service desk's API that the CMDB sync sends monitors to. It is NOT the
 * real service: it keeps what it is sent in memory and computes every answer from the requests.
 * JDK only; listens on 127.0.0.1:
 *     java stubs/ServiceDeskStandIn.java <port>
 * Requests without an Authorization header get 401. Answers are JSON objects whose response_status
 * has status "success" (200) or "failed" (4xx).
 *   POST /api/v3/cmdb/ci_types    input_data {"ci_type":{"name":..}}: 200 with the type, added or
 *                                 already known; 400 without a name.
 *   POST /api/v3/cmdb/import      multipart, the zip in part "file": the zip is read at once, giving
 *                                 a new job "id"; 400 when it has no files_list.txt or lists more
 *                                 than 1000 files (the import limit).
 *   GET  /api/v3/cmdb/import/<id> the job's "status": COMPLETED, as its zip has been read; 404 for
 *                                 a job it does not have.
 *   GET  /api/v3/cmdb/import/<id>/history   input_data {"list_info":{"start_index":n}}: import_history,
 *                                 the 100 entries from the n-th (1-based), and list_info.has_more_rows.
 *                                 One entry per file named in files_list.txt: identifier_value = the file
 *                                 name without ".json" (the resource id), entity_id = the CI's id (the
 *                                 "id" the file carries, else a new one), response_status = a JSON string
 *                                 whose status is "failure" when the file has no non-empty "name", else
 *                                 "success". Each imported CI is printed as "imported <entity_id> <file>".
 */
public class ServiceDeskStandIn {

	private static final Pattern VALUE = Pattern.compile("\"([a-z_]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\d+))");
	private static final Map<String, Long> ciTypes = new HashMap<>();
	private static final Map<Long, List<String>> jobs = new HashMap<>();
	private static long nextId = 1000;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/v3/cmdb/", ServiceDeskStandIn::handle);
		server.start();
		System.out.println("Service desk stand-in (not the real service) listening on 127.0.0.1:" + args[0]);
	}

	// Requests are handled one at a time on the server's single thread
	private static void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/api/v3/cmdb/".length()).split("/");
		boolean isGet = "GET".equals(exchange.getRequestMethod());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String input = inputData(isGet ? exchange.getRequestURI().getRawQuery() : new String(body, StandardCharsets.UTF_8));
		if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
			send(exchange, 401, "no auth token");
		} else if (!isGet && path.length == 1 && path[0].equals("ci_types")) {
			String name = value(input, "name");
			if (name == null || name.isEmpty()) {
				send(exchange, 400, "the CI type has no name");
			} else {
				send(exchange, 200, "\"ci_type\":{\"id\":" + ciTypes.computeIfAbsent(name, n -> nextId++) + ",\"name\":\"" + name + "\"}");
			}
		} else if (!isGet && path.length == 1 && path[0].equals("import")) {
			upload(exchange, body);
		} else if (isGet && path.length >= 2 && path[0].equals("import") && jobs.containsKey(Long.parseLong(path[1]))) {
			List<String> history = jobs.get(Long.parseLong(path[1]));
			if (path.length == 2) {
				send(exchange, 200, "\"id\":" + path[1] + ",\"status\":\"COMPLETED\"");
			} else {
				String startIndex = value(input, "start_index");
				int from = Math.min(startIndex == null ? 0 : Integer.parseInt(startIndex) - 1, history.size()), to = Math.min(from + 100, history.size());
				send(exchange, 200, "\"import_history\":[" + String.join(",", history.subList(from, to)) + "],\"list_info\":{\"start_index\":" + (from + 1)
						+ ",\"row_count\":" + (to - from) + ",\"has_more_rows\":" + (to < history.size()) + "}");
			}
		} else {
			send(exchange, 404, "no such resource");
		}
	}

	// Reads the zip of the multipart body and keeps the history of the new import job
	private static void upload(HttpExchange exchange, byte[] body) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String multipart = new String(body, StandardCharsets.ISO_8859_1);
		int start = multipart.indexOf("\r\n\r\n") + 4;
		byte[] zip = multipart.substring(start, multipart.indexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9), start)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> files = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		String filesList = files.get("files_list.txt");
		List<String> names = filesList == null ? List.of() : filesList.lines().filter(line -> !line.isBlank()).toList();
		if (filesList == null || names.size() > 1000) {
			send(exchange, 400, filesList == null ? "the zip has no files_list.txt" : "an import takes at most 1000 files, the zip lists " + names.size());
			return;
		}
		List<String> history = new ArrayList<>();
		for (String name : names) {
			String file = files.get(name), ciName = file == null ? null : value(file, "name");
			String entry = "{\"identifier_value\":\"" + name.replaceFirst("\\.json$", "") + "\",";
			if (ciName == null || ciName.isEmpty()) {
				history.add(entry + "\"entity_id\":null,\"response_status\":\"{\\\"status\\\":\\\"failure\\\",\\\"message\\\":\\\"the record has no name\\\"}\"}");
			} else {
				long ciId = value(file, "id") == null ? nextId++ : Long.parseLong(value(file, "id"));
				System.out.println("imported " + ciId + " " + file);
				history.add(entry + "\"entity_id\":\"" + ciId + "\",\"response_status\":\"{\\\"status\\\":\\\"success\\\"}\"}");
			}
		}
		jobs.put(nextId, history);
		send(exchange, 200, "\"id\":" + nextId++);
	}

	// The input_data parameter of a query or form body
	private static String inputData(String params) {
		for (String param : (params == null ? "" : params).split("&")) {
			if (param.startsWith("input_data=")) {
				return URLDecoder.decode(param.substring("input_data=".length()), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	// The first string or number value of the key in the JSON text, as it is written there
	private static String value(String json, String key) {
		Matcher matcher = VALUE.matcher(json);
		while (matcher.find()) {
			if (matcher.group(1).equals(key)) {
				return matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
			}
		}
		return null;
	}

	// 200 answers carry the given members; others carry the given message
	private static void send(HttpExchange exchange, int code, String content) throws IOException {
		String answer = code == 200 ? "{\"response_status\":{\"status_code\":2000,\"status\":\"success\"}," + content + "}"
				: "{\"response_status\":{\"status_code\":" + code * 10 + ",\"status\":\"failed\",\"messages\":[{\"message\":\"" + content + "\"}]}}";
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
