package com.me.apm.core.prometheus.model;

import com.me.apm.core.prometheus.PromUtils;

/**
 * A job-instance discovered from a Prometheus integration, as a row of
 * AM_PROMETHEUS_DISCOVERED_MONITORS. Status holds the string form of a PrometheusMOStatus.
 */
public class PrometheusMonitor {

	private String job;
	private String instance;
	private long resourceid;
	private long prometheusId;
	private String status;
	private String type;
	private String scrapeUrl;
	private int masid;
	private String displayName;

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public long getResourceid() {
		return resourceid;
	}

	public void setResourceid(long resourceid) {
		this.resourceid = resourceid;
	}

	public long getPrometheusId() {
		return prometheusId;
	}

	public void setPrometheusId(long prometheusId) {
		this.prometheusId = prometheusId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getScrapeUrl() {
		return scrapeUrl;
	}

	public void setScrapeUrl(String scrapeUrl) {
		this.scrapeUrl = scrapeUrl;
	}

	public void setMasid(int masid) {
		this.masid = masid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMOName() {
		return PromUtils.getMONameOfJobInstance(job, instance);
	}
}
