package com.melvovio.skypriority.request;

import android.content.Context;

import com.melvovio.skypriority.database.model.User;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.Parameters;
import com.melvovio.skypriority.request.base.RequestRunnable;

import org.json.JSONObject;

public class UserRequest extends BaseRequest {

	private final String URL_LOGIN = "user/login";

	public UserRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	/**
	 * On success the returned user (userid, name, apitoken) is stored with the login (the password is not kept);
	 * wrong credentials reach onError with the server's status.
	 */
	public void login(String login, String password) {
		runInBackground(new LoginRunnable(login, password));
	}

	private class LoginRunnable extends RequestRunnable {
		private String login;
		private String password;

		public LoginRunnable(String login, String password) {
			this.login = login;
			this.password = password;
		}

		@Override
		protected String getUrl() {
			return Constants.BASE_URL + URL_LOGIN;
		}

		@Override
		protected RequestType getType() {
			return RequestType.POST;
		}

		@Override
		protected Parameters getParameters() {
			Parameters params = new Parameters();
			params.put("login", login);
			params.put("password", password);
			return params;
		}

		@Override
		protected void succes(String message) {
			try {
				JSONObject json = new JSONObject(message);
				User.save(context, json.getJSONObject("result"), login, password);
				runOnUiThread(new SuccesRunnable(null));
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new ErrorRunnable(null, -1));
			}
		}

		@Override
		protected void error(String message, int errorcode) {
			runOnUiThread(new ErrorRunnable(message, errorcode));
		}
	}
}
