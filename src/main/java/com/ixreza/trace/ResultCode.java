/*
 * Holds a code, a sub-code and a message. The three-argument constructor turns a null message into
 * an empty string, while the no-argument constructor leaves message null.
 */
package com.ixreza.trace;

public final class ResultCode {
	public int code;
	public int subCode;
	public String message;
	
	public ResultCode() {
	}
	
	public ResultCode(final int code, final int subCode, final String message) {
		this.code = code;
		this.subCode = subCode;
		this.message = (message != null) ? message : "";
	}
	
	public final int getCode() {
		return code;
	}
	
	public final int getSubCode() {
		return subCode;
	}
	
	public final String getMessage() {
		return message;
	}
}
