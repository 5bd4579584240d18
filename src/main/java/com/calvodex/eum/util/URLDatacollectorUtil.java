/*
 * Performs one GET per getData call. It builds the URL, opens it directly or through an HTTP proxy
 * described in properties shaped like ProxyUtil.proxyCheck's, sends the headers set earlier plus
 * any proxy credentials, and returns the status and body in a map. The headers are instance state,
 * so setHeaders must come before getData and applies to every later call. I/O trouble never
 * throws: each kind of IOException becomes a message key with response code -1.
 */
package com.calvodex.eum.util;

import com.adventnet.appmanager.logging.AMLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLException;

/**
 * Fetches a URL with a GET request and gives back its status and body.
 */
public class URLDatacollectorUtil {

	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;

	private boolean debug;
	/**
	 * Starts empty. setHeaders puts the caller's own map in its place, so later changes to that
	 * map are sent too.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	public URLDatacollectorUtil(boolean debug) {
		this.debug = debug;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public static String getCompleteUrl(String host, int port, boolean ssl, String path) {
		// path must begin with "/", since it is appended right after the port. ssl chooses only
		// between https and http; the port is always written out.
		return (ssl ? "https" : "http") + "://" + host + ":" + port + path;
	}

	/**
	 * Returns "responsecode" (the HTTP status as text, "-1" when no answer came), "htmlresponse"
	 * (the body, or the error body of a non-2xx answer) and, when no answer came, "error": the
	 * message key of the failure. user and pwd are not used here: the caller sends them in its
	 * Authorization header.
	 */
	public HashMap<String, Object> getData(String host, int port, boolean ssl, String user, String pwd, String url, boolean isProxyRequired, Properties proxyProps) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		String completeUrl = getCompleteUrl(host, port, ssl, url);
		HttpURLConnection conn = null;
		try {
			Proxy proxy = Proxy.NO_PROXY;
			if (isProxyRequired) {
				// proxyPort must be numeric text; a bad value throws NumberFormatException, which
				// is not one of the IOExceptions caught below.
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("proxyHost"), Integer.parseInt(proxyProps.getProperty("proxyPort"))));
			}
			conn = (HttpURLConnection) new URL(completeUrl).openConnection(proxy);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			// Proxy credentials go as a Basic header with the first request; getBytes uses the
			// platform charset.
			if (isProxyRequired && proxyProps.getProperty("proxyUser") != null) {
				String credentials = proxyProps.getProperty("proxyUser") + ":" + proxyProps.getProperty("proxyPassword");
				conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
			}
			// getResponseCode sends the request and does not throw on an HTTP error status, so 4xx
			// and 5xx answers still come back with their body.
			int responseCode = conn.getResponseCode();
			// Codes under 400 read the normal stream, since HttpURLConnection follows redirects by
			// default. Other codes read the error stream, which is null when there is no body and
			// then gives "".
			InputStream in = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			result.put("responsecode", String.valueOf(responseCode));
			result.put("htmlresponse", in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (UnknownHostException e) {
			setError(result, "eum.dc.errorcode.5301", completeUrl, e);
		} catch (ConnectException e) {
			setError(result, "eum.dc.errorcode.5401", completeUrl, e);
		} catch (SocketTimeoutException e) {
			setError(result, "eum.dc.errorcode.5402", completeUrl, e);
		} catch (SSLException e) {
			setError(result, "eum.dc.errorcode.5306", completeUrl, e);
		} catch (IOException e) {
			setError(result, "eum.dc.errorcode.5314", completeUrl, e);
		} finally {
			// Releases the connection on every path.
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Only the status is logged, never the body, and only when the instance was made with
		// debug true.
		if (debug) {
			AMLog.debug("URLDatacollectorUtil : getData : " + completeUrl + " :: responsecode : " + result.get("responsecode"));
		}
		return result;
	}

	/**
	 * A failure leaves no "htmlresponse" entry, so callers must check "error" or "responsecode"
	 * before reading the body.
	 */
	private static void setError(HashMap<String, Object> result, String errorKey, String completeUrl, IOException e) {
		AMLog.debug("URLDatacollectorUtil : getData : " + completeUrl + " :: Exception : " + e);
		result.put("responsecode", "-1");
		result.put("error", errorKey);
	}
}
