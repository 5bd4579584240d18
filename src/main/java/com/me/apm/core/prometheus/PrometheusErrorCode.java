package com.me.apm.core.prometheus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error codes of the Prometheus monitors. setInfo records the details of the failure on the code
 * and gives the code back, so a caller chains them into the exception it throws.
 */
public enum PrometheusErrorCode {
	PROMETHEUS_MONITOR_FETCH_ERROR,
	PROMETHEUS_MONITOR_NOT_FOUND,
	PROMETHEUS_MONITOR_DELETE_ERROR,
	PROMETHEUS_MONITOR_CREATE_ERROR,
	PROMETHEUS_MONITOR_UPDATE_ERROR;

	private final Map<String, Object> info = new LinkedHashMap<String, Object>();

	public PrometheusErrorCode setInfo(String key, Object value) {
		info.put(key, value);
		return this;
	}

	public Map<String, Object> getInfo() {
		return info;
	}
}
