package com.me.apm.core.actions.traps.response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error codes of the trap actions. setInfo records the details of the failure on the code and
 * gives the code back, so a caller chains them into the exception it throws.
 */
public enum TrapErrorCode {
	INVALID_TRAP_VERSION;

	private final Map<String, Object> info = new LinkedHashMap<String, Object>();

	public TrapErrorCode setInfo(String key, Object value) {
		info.put(key, value);
		return this;
	}

	public Map<String, Object> getInfo() {
		return info;
	}
}
