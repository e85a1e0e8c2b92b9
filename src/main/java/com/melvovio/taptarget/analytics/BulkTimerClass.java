/*
 * Uploads stored analytics log rows to the server in batches on a repeating background timer.
 * start() schedules Task, which reads Log rows, wraps each row's JSON text into one array, posts
 * it under the "bulk" path as a single "json" form field, and then deletes those rows. The
 * server's reply comes back through onResponseReceived, which can clear the local tables.
 */
package com.melvovio.taptarget.analytics;

import android.content.Context;

import com.melvovio.taptarget.database.Database;
import com.melvovio.taptarget.database.model.Log;
import com.melvovio.taptarget.request.Request;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BulkTimerClass implements Request.OnResponseReceivedListener {
	private final String BULK = "bulk";
	/**
	 * Interval between runs in milliseconds: 20000 ms is 20 seconds.
	 */
	private final int PERIOD = 20000;
	
	/**
	 * Static, so every instance shares it. Calling start() on any instance cancels the timer left
	 * by an earlier call, which keeps at most one upload loop running.
	 */
	private static Timer timer;
	
	private Context context;
	private String taptargetbundleid;
	
	public BulkTimerClass(Context context, String taptargetbundleid) {
		this.context = context.getApplicationContext();
		this.taptargetbundleid = taptargetbundleid;
	}
	
	public void start() {
		if( timer != null )
			timer.cancel();
		timer = new Timer(BulkTimerClass.class.toString());
		// A delay of 0 runs the first upload at once. Fixed rate spaces later runs from their
		// scheduled start, not from when the last run ended.
		timer.scheduleAtFixedRate(new Task(), 0, PERIOD);
	}
	
	private class Task extends TimerTask {
		@Override
		public void run() {
			// getLogs returns at most 20 rows, so a larger backlog drains over several runs.
			ArrayList<Log> logs = Log.getLogs(context);
			if( logs.size() != 0 ) {
				JSONArray bulk = new JSONArray();
				for( Log log : logs ) {
					try {
						// A row whose text is not valid JSON is left out of the batch, but the
						// loop below still deletes it with the rest.
						bulk.put(new JSONObject(log.parameters));
					}
					catch( Exception e ) {
						e.printStackTrace();
					}
				}
				ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("json", bulk.toString()));
				Request request = Request.getInstance(context);
				request.post(BULK, parameters, BulkTimerClass.this);
				// Rows are deleted right after post() is called, before any response arrives, so
				// the next run does not read this batch again.
				for( Log log : logs )
					log.delete(context);
			}
		}
	}

	@Override
	public void onResponseReceived(String response) {
		if( response != null ) {
			// Any reply that contains "drop", in any letter case, empties the Logs, FailedRequests
			// and Parameters tables.
			if( response.toLowerCase(Locale.getDefault()).contains("drop") )
				Database.getInstance(context).drop();
		}
	}

	@Override
	public void error() {
	}
}
