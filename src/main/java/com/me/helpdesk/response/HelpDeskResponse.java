package com.me.helpdesk.response;

import com.me.helpdesk.response.record.Record;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The status code of an answer and its JSON object as a Record (no record when the body is empty
 * or not a JSON object).
 */
public class HelpDeskResponse {

	private final int statusCode;
	private final List<Record> records = new ArrayList<>();

	public HelpDeskResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		Object json = body.isBlank() ? null : new JSONTokener(body).nextValue();
		if (json instanceof JSONObject) {
			records.add(new Record((JSONObject) json));
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public List<Record> getRecords() {
		return records;
	}

	@Override
	public String toString() {
		return "status code " + statusCode + ", records " + records;
	}
}
