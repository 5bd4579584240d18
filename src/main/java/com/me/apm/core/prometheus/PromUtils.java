package com.me.apm.core.prometheus;

public class PromUtils {

	// The one name of a job-instance, e.g. node_127.0.0.1:9100
	public static String getMONameOfJobInstance(String job, String instance) {
		return job + "_" + instance;
	}
}
