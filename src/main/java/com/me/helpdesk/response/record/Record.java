package com.me.helpdesk.response.record;

import com.me.helpdesk.constants.HelpDeskConstants.SDPODJsonKeys;
import com.me.helpdesk.constants.HelpDeskConstants.SDPODResponseValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object of an answer: nested objects are Records, arrays are lists.
 */
public class Record {

	private final Map<String, Object> attributes = new LinkedHashMap<>();

	public Record(JSONObject json) {
		for (String key : json.keySet()) {
			attributes.put(key, toAttribute(json.get(key)));
		}
	}

	private static Object toAttribute(Object value) {
		if (value instanceof JSONObject) {
			return new Record((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (Object item : (JSONArray) value) {
				list.add(toAttribute(item));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	// The service desk marks a done request with response_status.status "success"
	public boolean isRecordSuccess() {
		Object responseStatus = attributes.get(SDPODJsonKeys.response_status.toString());
		return responseStatus instanceof Record && SDPODResponseValues.success.toString().equals(((Record) responseStatus).getAttribute(SDPODJsonKeys.status.toString()));
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String toString() {
		return attributes.toString();
	}
}
