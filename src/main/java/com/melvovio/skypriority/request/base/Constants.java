package com.melvovio.skypriority.request.base;

public class Constants {

	/**
	 * Root of the SkyPriority backend; every request path is appended to it. Read from the system
	 * property skypriority.base_url, so a run can point it at another server.
	 */
	public static final String BASE_URL = System.getProperty("skypriority.base_url", "http://127.0.0.1:8080/api/");
}
