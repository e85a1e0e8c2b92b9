/*
 * Pulls localization entries changed since the last stored sync time, for the android platform,
 * and writes them through Localization.insertLocalizations. It then saves the current time as the
 * new sync point. No callback runs on either outcome: success only updates the database and the
 * stored time, and the error override does nothing.
 */
package com.melvovio.skypriority.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.RequestRunnable;

import java.io.IOException;
import java.io.InputStream;

public class LocalizationRequest extends BaseRequest {

	private final String URL_LIST = "localization/list?lastsynctimestamp=%1$s&os=android";

	public LocalizationRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	public void list() {
		runInBackground(new ListRunnable());
	}

	private class ListRunnable extends RequestRunnable {
		@Override
		protected String getUrl() {
			// The first call, or any call after the file is cleared, sends lastsynctimestamp=0,
			// because getSince defaults to "0".
			return Constants.BASE_URL + String.format(URL_LIST, getSince());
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
		 * setSince is skipped when insertion throws an IOException, so the same since value is
		 * sent next time.
		 */
		@Override
		protected void succes(InputStream is, int contentLength) {
			try {
				Localization.insertLocalizations(context, is);
				setSince();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void error(String message, int errorcode) {
		}
		
		private String getSince(){
			// The class string includes the outer class, "class
			// com.melvovio.skypriority.request.LocalizationRequest$ListRunnable", so this file is
			// separate from the other requests' files.
			SharedPreferences pref = context.getSharedPreferences(ListRunnable.class.toString(), Context.MODE_PRIVATE);
			return pref.getString("since", "0");
		}
		
		private void setSince(){
			SharedPreferences pref = context.getSharedPreferences(ListRunnable.class.toString(), Context.MODE_PRIVATE);
			pref.edit().putString("since", String.valueOf(System.currentTimeMillis()/1000)).commit();
		}
	}
}
