package com.me.apm.core.actions.traps;

import com.me.apm.core.actions.traps.response.TrapErrorCode;

public class TrapException extends RuntimeException {

	private final TrapErrorCode errorCode;

	public TrapException(TrapErrorCode errorCode) {
		super(errorCode + " " + errorCode.getInfo());
		this.errorCode = errorCode;
	}

	public TrapErrorCode getErrorCode() {
		return errorCode;
	}
}
