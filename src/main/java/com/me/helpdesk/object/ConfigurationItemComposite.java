package com.me.helpdesk.object;

import com.me.helpdesk.constants.HelpDeskConstants.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CIs of one CI type and the operation to request for them, with the attributes the request
 * needs (CI_TYPE_OBJ, FILE_PATH, JOB_ID, start_index).
 */
public class ConfigurationItemComposite {

	private final String ciType;
	private Operation operation;
	private final List<ConfigurationItem> cis = new ArrayList<>();
	private final Map<String, Object> attributes = new HashMap<>();

	public ConfigurationItemComposite(String ciType, Operation operation) {
		this.ciType = ciType;
		this.operation = operation;
	}

	public void add(ConfigurationItem ci) {
		cis.add(ci);
	}

	public List<ConfigurationItem> getCis() {
		return cis;
	}

	public String getCiType() {
		return ciType;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
