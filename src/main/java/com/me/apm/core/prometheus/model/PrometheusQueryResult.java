package com.me.apm.core.prometheus.model;

import com.google.gson.JsonObject;

/**
 * The outcome of one named query: the HTTP status, whether data was collected, the parsed answer
 * and, on failure, the message key and its text.
 */
public class PrometheusQueryResult {

	private int responseCode;
	private boolean dcsuccess;
	private JsonObject jsonResponse;
	private String errorMsg;
	private String i18nErrorMsg;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public boolean isDcsuccess() {
		return dcsuccess;
	}

	public void setDcsuccess(boolean dcsuccess) {
		this.dcsuccess = dcsuccess;
	}

	public JsonObject getJsonResponse() {
		return jsonResponse;
	}

	public void setJsonResponse(JsonObject jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getI18nErrorMsg() {
		return i18nErrorMsg;
	}

	public void setI18nErrorMsg(String i18nErrorMsg) {
		this.i18nErrorMsg = i18nErrorMsg;
	}
}
