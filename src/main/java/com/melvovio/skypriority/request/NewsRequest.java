/*
 * Fetches news changed since the last stored sync time for the current language and writes the
 * stream through News.insertNews. Although the public method is named get, it works like the list
 * syncs: GetRunnable's preferences file holds a "since" string in seconds. That string is read
 * when the URL is built and updated only after a successful insert. resetSince puts "0" back and
 * resetTimestamp clears the whole file; both make the next URL carry lastsynctimestamp=0.
 */
package com.melvovio.skypriority.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.skypriority.LanguageActivity;
import com.melvovio.skypriority.database.model.News;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.RequestRunnable;

import java.io.IOException;
import java.io.InputStream;

public class NewsRequest extends BaseRequest {

	private final String URL_GET = "news/get?lastsynctimestamp=%1$s&lang=%2$s";

	public NewsRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	public void get() {
		runInBackground(new GetRunnable());
	}
	
	public static void resetSince(Context context){
		// Puts "since" back to "0" in the file named "class
		// com.melvovio.skypriority.request.NewsRequest$GetRunnable". getSince and setSince must
		// use the same name.
		SharedPreferences pref = context.getSharedPreferences(GetRunnable.class.toString(), Context.MODE_PRIVATE);
		pref.edit().putString("since", "0").commit();
	}
	
	public static void resetTimestamp(Context context){
		SharedPreferences pref = context.getSharedPreferences(GetRunnable.class.toString(), Context.MODE_PRIVATE);
		pref.edit().clear().commit();
	}
	
	private class GetRunnable extends RequestRunnable {
		
		@Override
		protected String getUrl() {
			// getSince is read while the URL is built, so a reset made between get calls takes
			// effect on the next request.
			return Constants.BASE_URL + String.format(URL_GET, getSince(), LanguageActivity.getLangString(context));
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
		 * On an IOException the since value is left unchanged, and ErrorRunnable gets a null
		 * message with code -1.
		 */
		@Override
		protected void succes(InputStream is, int contentLength) {
			try {
				 News.insertNews(context, is);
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
			SharedPreferences pref = context.getSharedPreferences(GetRunnable.class.toString(), Context.MODE_PRIVATE);
			return pref.getString("since", "0");
		}
		
		private void setSince(){
			SharedPreferences pref = context.getSharedPreferences(GetRunnable.class.toString(), Context.MODE_PRIVATE);
			pref.edit().putString("since", String.valueOf(System.currentTimeMillis()/1000)).commit();
		}
	}

}
