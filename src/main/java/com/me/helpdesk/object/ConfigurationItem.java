package com.me.helpdesk.object;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CI of a monitor: its name and the field values sent for it.
 */
public class ConfigurationItem {

	private final long resourceId;
	private String ciName;
	private final Map<String, String> fields = new LinkedHashMap<>();

	public ConfigurationItem(long resourceId) {
		this.resourceId = resourceId;
	}

	public long getResourceId() {
		return resourceId;
	}

	public String getCiName() {
		return ciName;
	}

	public void setCiName(String ciName) {
		this.ciName = ciName;
	}

	// Callers name the field in capitals ("NAME"); the service desk's field names are lower case
	public void addMandatoryField(String name, String value) {
		fields.put(name.toLowerCase(), value);
	}

	public Map<String, String> getFields() {
		return fields;
	}
}
