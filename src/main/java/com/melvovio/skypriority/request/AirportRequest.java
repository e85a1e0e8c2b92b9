/*
 * Fetches airport data in three ways and hands each response stream to an Airport insert method:
 * changes since a stored sync time, one airport by id, or every airport's details. Each public
 * method builds a new runnable and passes it to runInBackground. The runnable supplies the URL,
 * the GET method and the stream response type, then reports through SuccesRunnable or
 * ErrorRunnable. Only the list path reads and writes the stored "since" value. That value lives in
 * a private preferences file that resetSince and resetTimestamp also edit.
 */
package com.melvovio.skypriority.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.skypriority.LanguageActivity;
import com.melvovio.skypriority.database.model.Airport;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.Constants;
import com.melvovio.skypriority.request.base.RequestRunnable;
import com.melvovio.skypriority.utils.ProgressReader;

import java.io.IOException;
import java.io.InputStream;

public class AirportRequest extends BaseRequest {

	/**
	 * Arguments are positional: %1$s is the since value in seconds and %2$s the language string.
	 * String.format does no URL encoding and writes a null argument as "null".
	 */
	private final String URL_LIST = "airport/list?lastsynctimestamp=%1$s&lang=%2$s";
	private final String URL_GET = "airport/get?airportid=%1$s&lang=%2$s";
	private final String URL_GET_ALL = "airport/getAll?lang=%1$s";

	public AirportRequest(Context context, RequestListener requestListener) {
		super(context, requestListener);
	}

	/**
	 * The listener is passed on to Airport.insertAirports together with the response's content
	 * length, so progress can be reported while the stream is read.
	 */
	public void list(ProgressReader.ProgressListener listener) {
		runInBackground(new ListRunnable(listener));
	}
	
	public static void resetSince(Context context){
		// The file is named after ListRunnable's class string, "class
		// com.melvovio.skypriority.request.AirportRequest$ListRunnable". Renaming the class
		// switches to another file and loses the stored value.
		SharedPreferences pref = context.getSharedPreferences(ListRunnable.class.toString(), Context.MODE_PRIVATE);
		pref.edit().putString("since", "0").commit();
	}
	
	/**
	 * Unlike resetSince, this removes every key in the file. getSince then falls back to its
	 * default "0", so the next list call sends the same value either way.
	 */
	public static void resetTimestamp(Context context){
		SharedPreferences pref = context.getSharedPreferences(ListRunnable.class.toString(), Context.MODE_PRIVATE);
		pref.edit().clear().commit();
	}

	/**
	 * A null id is formatted into the query as the text "null".
	 */
	public void get(String id) {
		runInBackground(new GetRunnable(id));
	}
	
	public void getAll() {
		runInBackground(new GetAllRunnable());
	}

	private class ListRunnable extends RequestRunnable {
		private ProgressReader.ProgressListener listener;

		public ListRunnable(ProgressReader.ProgressListener listener) {
			this.listener = listener;
		}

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
		 * setSince runs only after insertAirports returns without an IOException. A failed insert
		 * therefore keeps the old value, and the next list call asks again from the same point.
		 */
		@Override
		protected void succes(InputStream is, int contentLength) {
			try {
				 Airport.insertAirports(context, is, contentLength, listener);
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
			SharedPreferences pref = context.getSharedPreferences(ListRunnable.class.toString(), Context.MODE_PRIVATE);
			return pref.getString("since", "0");
		}
		
		private void setSince(){
			SharedPreferences pref = context.getSharedPreferences(ListRunnable.class.toString(), Context.MODE_PRIVATE);
			// Stores the device clock in whole seconds; integer division drops the milliseconds,
			// so 12345678 ms becomes "12345".
			pref.edit().putString("since", String.valueOf(System.currentTimeMillis()/1000)).commit();
		}
	}

	private class GetRunnable extends RequestRunnable {
		private String id;

		public GetRunnable(String id) {
			this.id = id;
		}

		@Override
		protected String getUrl() {
			return Constants.BASE_URL + String.format(URL_GET, id, LanguageActivity.getLangString(context));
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
		 * Unlike the list path, this passes the id to insertAirportDetail, ignores contentLength
		 * and stores no sync time.
		 */
		@Override
		protected void succes(InputStream is, int contentLength) {
			try {
				Airport.insertAirportDetail(context, is, id);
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
	}
	
	/**
	 * Requests the airports for the current language with no since value in the query, so no
	 * stored state affects this call.
	 */
	private class GetAllRunnable extends RequestRunnable {
	
		@Override
		protected String getUrl() {
			return Constants.BASE_URL + String.format(URL_GET_ALL, LanguageActivity.getLangString(context));
		}

		@Override
		protected RequestType getType() {
			return RequestType.GET;
		}

		@Override
		protected ResponseType getResponseType() {
			return ResponseType.Stream;
		}

		@Override
		protected void succes(InputStream is, int contentLength) {
			try {
				Airport.insertAllAirportDetail(context, is);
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
	}
}
