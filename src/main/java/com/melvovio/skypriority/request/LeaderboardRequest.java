/*
 * Fetches the leaderboard with a GET, parses the reply text as one JSON object and stores it
 * through Leaderboard.insertLeaderboard before reporting success.
 */
package com.melvovio.skypriority.request;

import android.content.Context;

import com.melvovio.skypriority.database.model.Leaderboard;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.RequestRunnable;

import org.json.JSONObject;

public class LeaderboardRequest extends BaseRequest {

	private final String URL_GET = "leaderboard/get";

	public LeaderboardRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	public void get() {
		runInBackground(new GetRunnable());
	}

	private class GetRunnable extends RequestRunnable {

		@Override
		protected String getUrl() {
			return Constants.BASE_URL + URL_GET;
		}

		@Override
		protected RequestType getType() {
			return RequestType.GET;
		}

		/**
		 * The reply comes as a String here because no stream response type is set. A body that is
		 * not a JSON object throws JSONException, and the broad catch turns that, like any insert
		 * failure, into an error with code -1.
		 */
		@Override
		protected void succes(String message) {
			try {
				JSONObject json = new JSONObject(message);
				Leaderboard.insertLeaderboard(context, json);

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
