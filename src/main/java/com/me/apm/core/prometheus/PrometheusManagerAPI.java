package com.me.apm.core.prometheus;

import com.me.apm.core.prometheus.model.PrometheusMonitor;

import java.util.List;

public interface PrometheusManagerAPI {

	List<PrometheusMonitor> getAllMonitors();

	// ids of the Prometheus integrations added to the server
	List<Long> getAllPrometheus();
}
