package com.me.apm.core.prometheus;

/**
 * State of a discovered monitor; the int value is what MONITOR_STATUS stores.
 */
public enum PrometheusMOStatus {
	// discovered, not yet added: the row's RESOURCEID is -1
	DISCOVERED(0),
	ADDED(1);

	private final int value;

	PrometheusMOStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	// null when no status has this value
	public static PrometheusMOStatus get(int value) {
		for (PrometheusMOStatus status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		return null;
	}

	// The int value of the status whose name is given
	public static int getValue(String status) {
		return valueOf(status).getValue();
	}
}
