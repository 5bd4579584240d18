package com.me.apm.core.prometheus;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.me.apm.core.prometheus.dao.PrometheusMonitorDAO;
import com.me.apm.core.prometheus.model.PrometheusMonitor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class PrometheusManagerAPIImpl implements PrometheusManagerAPI {

	public List<PrometheusMonitor> getAllMonitors() {
		return new PrometheusMonitorDAO().getAllMonitors();
	}

	public List<Long> getAllPrometheus() {
		List<Long> prometheusIds = new ArrayList<>();
		ResultSet rs = null;
		try {
			rs = AMConnectionPool.executeQueryStmt("SELECT PROMETHEUS_ID FROM AM_PROMETHEUS_INTEGRATIONS"); //NO I18N
			while (rs.next()) {
				prometheusIds.add(rs.getLong("PROMETHEUS_ID")); //NO I18N
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrometheusException(PrometheusErrorCode.PROMETHEUS_MONITOR_FETCH_ERROR.setInfo("methodName", "getAllPrometheus"), e);
		} finally {
			AMConnectionPool.closeResultSet(rs);
		}
		return prometheusIds;
	}
}
