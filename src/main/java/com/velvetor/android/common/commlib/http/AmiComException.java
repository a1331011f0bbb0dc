package com.velvetor.android.common.commlib.http;

/**
 * A failed server call: the HTTP status, or 411 for a 200 reply that reports no success, with the
 * body of the reply as the message.
 */
public class AmiComException extends Exception {
	private final int code;

	public AmiComException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
