package com.me.helpdesk.request;

/**
 * A request to the service desk: HTTP method, path under its address, the JSON sent as the
 * input_data parameter (none for a plain GET) and, for an upload, the file sent.
 */
public class HelpDeskRequest {

	private final String method;
	private final String path;
	private final String inputData;
	private final String filePath;

	public HelpDeskRequest(String method, String path, String inputData, String filePath) {
		this.method = method;
		this.path = path;
		this.inputData = inputData;
		this.filePath = filePath;
	}

	public String getMethod() {
		return method;
	}

	public String getPath() {
		return path;
	}

	public String getInputData() {
		return inputData;
	}

	public String getFilePath() {
		return filePath;
	}
}
