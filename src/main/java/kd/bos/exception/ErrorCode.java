package kd.bos.exception;

import java.io.Serializable;

/**
 * An error code: the code string and its message, a String.format pattern filled by
 * KDExceptionKit.formatErrorMessage.
 */
public class ErrorCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;

	private String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
