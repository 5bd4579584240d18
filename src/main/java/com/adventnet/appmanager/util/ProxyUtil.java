/*
 * Reads only system properties, on every call, so the answer follows the JVM's proxy settings at
 * that moment.
 */
package com.adventnet.appmanager.util;

import java.util.Properties;

/**
 * Decides from the JVM's proxy settings whether a host is reached through the HTTP proxy.
 */
public class ProxyUtil {

	/**
	 * Answers isProxyRequired, and when it is "true" also proxyHost, proxyPort and, where set,
	 * proxyUser and proxyPassword (from http.proxyUser and http.proxyPassword). A host matching
	 * http.nonProxyHosts ("|"-separated, "*" as a wildcard) goes direct.
	 */
	public static Properties proxyCheck(String host) {
		Properties proxyProps = new Properties();
		String proxyHost = System.getProperty("http.proxyHost", "");
		// The JVM's own default when http.nonProxyHosts is not set
		String nonProxyHosts = System.getProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
		// Without http.proxyHost, no host is ever sent through a proxy.
		boolean isProxyRequired = !proxyHost.isEmpty();
		for (String pattern : nonProxyHosts.split("\\|")) {
			String regex = "\\Q" + pattern.trim().toLowerCase().replace("*", "\\E.*\\Q") + "\\E";
			if (host.toLowerCase().matches(regex)) {
				isProxyRequired = false;
			}
		}
		proxyProps.setProperty("isProxyRequired", String.valueOf(isProxyRequired));
		if (isProxyRequired) {
			proxyProps.setProperty("proxyHost", proxyHost);
			// The port defaults to 80 when http.proxyPort is unset.
			proxyProps.setProperty("proxyPort", System.getProperty("http.proxyPort", "80"));
			if (System.getProperty("http.proxyUser") != null) {
				proxyProps.setProperty("proxyUser", System.getProperty("http.proxyUser"));
				// A user without http.proxyPassword gets an empty password.
				proxyProps.setProperty("proxyPassword", System.getProperty("http.proxyPassword", ""));
			}
		}
		return proxyProps;
	}
}
