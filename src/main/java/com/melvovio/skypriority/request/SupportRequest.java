/*
 * Sends a user's question to the server as a POST along with the current language. It reports
 * success, or the server's error message and code, through SuccesRunnable or ErrorRunnable.
 */
package com.melvovio.skypriority.request;

import android.content.Context;

import com.melvovio.skypriority.LanguageActivity;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.Parameters;
import com.melvovio.skypriority.request.base.RequestRunnable;

public class SupportRequest extends BaseRequest {

	private final String URL_SUBMIT = "support/submit";

	public SupportRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	public void submit(String question) {
		runInBackground(new SubmitRunnable(question));
	}

	private class SubmitRunnable extends RequestRunnable {
		private String question;

		public SubmitRunnable(String question) {
			this.question = question;
		}

		@Override
		protected String getUrl() {
			return Constants.BASE_URL + URL_SUBMIT;
		}

		@Override
		protected RequestType getType() {
			return RequestType.POST;
		}

		@Override
		protected Parameters getParameters() {
			Parameters params = new Parameters();
			// Both fields go in through Parameters.put; the question is sent exactly as it was
			// passed to submit, with no check for empty or null.
			params.put("lang", LanguageActivity.getLangString(context));
			params.put("question", question);
			return params;
		}

		/**
		 * The server's reply text is discarded; the listener side only gets a success signal with
		 * a null argument.
		 */
		@Override
		protected void succes(String message) {
			runOnUiThread(new SuccesRunnable(null));
		}

		@Override
		protected void error(String message, int errorcode) {
			runOnUiThread(new ErrorRunnable(message, errorcode));
		}
	}

}
