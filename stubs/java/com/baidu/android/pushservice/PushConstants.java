/*
 * Stand-in for Baidu Cloud Push (com.baidu.android.pushservice), a host service that cannot be
 * reached here. Only the members the app calls. See PushManager.
 */
package com.baidu.android.pushservice;

public class PushConstants {

	/** startWork's login type: bind with the app's API key. */
	public static final int LOGIN_TYPE_API_KEY = 0;

	/** Action under which the push service delivers results to the app's PushMessageReceiver. */
	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	static final String EXTRA_METHOD = "method";
	static final String METHOD_BIND = "method_bind";
	static final String EXTRA_ERROR_CODE = "error_msg";
	static final String EXTRA_APP_ID = "app_id";
	static final String EXTRA_USER_ID = "user_id";
	static final String EXTRA_CHANNEL_ID = "channel_id";
	static final String EXTRA_REQUEST_ID = "request_id";

	/** errorCode of a successful bind. */
	static final int ERROR_SUCCESS = 0;
}
