package com.me.apm.core.prometheus;

public class PrometheusException extends RuntimeException {

	private final PrometheusErrorCode errorCode;

	public PrometheusException(PrometheusErrorCode errorCode) {
		this(errorCode, null);
	}

	public PrometheusException(PrometheusErrorCode errorCode, Throwable cause) {
		super(errorCode + " " + errorCode.getInfo(), cause);
		this.errorCode = errorCode;
	}

	public PrometheusErrorCode getErrorCode() {
		return errorCode;
	}
}
