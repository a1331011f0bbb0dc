package com.velvetor.android.common.commlib.http;

/**
 * The code and message of a failed task, handed to IOnTaskCompletedListener.onTaskError.
 */
public class AmiError {
	private final int code;
	private final String message;

	public AmiError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
