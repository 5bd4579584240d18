package com.me.apm.core.common.api;

import com.me.apm.core.prometheus.PrometheusManagerAPI;
import com.me.apm.core.prometheus.PrometheusManagerAPIImpl;

public class CoreAPIFactory {

	private static final PrometheusManagerAPI prometheusManagerAPI = new PrometheusManagerAPIImpl();

	public static PrometheusManagerAPI getPrometheusManagerAPI() {
		return prometheusManagerAPI;
	}
}
