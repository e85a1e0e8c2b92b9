package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: the status code of a call (0 is success).
 */
public final class Status implements Result {

	public static final int SUCCESS = 0;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + "}";
	}
}
