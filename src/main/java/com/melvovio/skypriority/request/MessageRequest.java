/*
 * Syncs messages incrementally. The list URL carries the last stored sync time in seconds and the
 * language, the response stream goes to Message.insertMessages, and on success the current time is
 * saved as the next since value. resetSince writes "0" into the same preferences file, so the next
 * list call asks from zero.
 */
package com.melvovio.skypriority.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.skypriority.LanguageActivity;
import com.melvovio.skypriority.database.model.Message;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.RequestRunnable;

import java.io.IOException;
import java.io.InputStream;

public class MessageRequest extends BaseRequest {

	/**
	 * %1$s takes the stored since value and %2$s the language string from LanguageActivity.
	 */
	private final String URL_LIST = "message/list?lastsynctimestamp=%1$s&lang=%2$s";

	public MessageRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	public void list() {
		runInBackground(new ListRunnable());
	}
	
	public static void resetSince(Context context) {
		SharedPreferences pref = context.getSharedPreferences(ListRunnable.class.toString(), Context.MODE_PRIVATE);
		pref.edit().putString("since", "0").commit();
	}

	private class ListRunnable extends RequestRunnable {

		@Override
		protected String getUrl() {
			return Constants.BASE_URL + String.format(URL_LIST, getSince(), LanguageActivity.getLangString(context));
		}

		@Override
		protected RequestType getType() {
			return RequestType.GET;
		}

		@Override
		protected ResponseType getResponseType() {
			return ResponseType.Stream;
		}

		/**
		 * The since value only moves forward after insertMessages succeeds. On an IOException it
		 * stays as it was, and the error goes out with a null message and code -1.
		 */
		@Override
		protected void succes(InputStream is, int contentLength) {
			try {
				 Message.insertMessages(context, is);
				 setSince();
				 runOnUiThread(new SuccesRunnable(null));
			} catch (IOException e) {
				 e.printStackTrace();
				 runOnUiThread(new ErrorRunnable(null, -1));
			}
		}

		@Override
		protected void error(String message, int errorcode) {
			runOnUiThread(new ErrorRunnable(message, errorcode));
		}
		
		private String getSince(){
			// Keyed by "class com.melvovio.skypriority.request.MessageRequest$ListRunnable";
			// resetSince uses the same name.
			SharedPreferences pref = context.getSharedPreferences(ListRunnable.class.toString(), Context.MODE_PRIVATE);
			return pref.getString("since", "0");
		}
		
		/**
		 * Stored in seconds by integer division, so 12345678 ms is saved as "12345".
		 */
		private void setSince(){
			SharedPreferences pref = context.getSharedPreferences(ListRunnable.class.toString(), Context.MODE_PRIVATE);
			pref.edit().putString("since", String.valueOf(System.currentTimeMillis()/1000)).commit();
		}
	}
}
