/*
 * Holds an HTTP request that could not be completed, so it can be kept in the FailedRequests table
 * and sent again later. The request's URL and its Get/Post type go into one row. Each of its
 * name/value pairs is saved as a Parameters row that points at that row's id. Reading a row back
 * gathers those pairs again, and delete removes both the row and its pairs.
 */
package com.melvovio.taptarget.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.taptarget.database.Database;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class FailedRequest {

	public static enum Type {
		Get, Post
	}

	private final String TABLE = "FailedRequests";

	/**
	 * Column positions are looked up from the first cursor and reused for every later row. This
	 * relies on each query returning the FailedRequests columns in the same order.
	 */
	private static int idIndex = -1;
	private static int urlIndex = -1;
	private static int typeIndex = -1;

	public long id;
	public String url;
	public Type type;
	public ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

	public FailedRequest(Context context, Cursor c) {
		if (idIndex == -1) {
			idIndex = c.getColumnIndex("id");
			urlIndex = c.getColumnIndex("url");
			typeIndex = c.getColumnIndex("type");
		}

		this.id = c.getLong(idIndex);
		this.url = c.getString(urlIndex);
		// The stored text is the enum name written by save(). Any other text makes valueOf throw.
		this.type = Type.valueOf(c.getString(typeIndex));
		this.parameters = Parameters.getParameters(context, this.id);
	}

	public FailedRequest(String url, Type type) {
		this.url = url;
		this.type = type;
	}

	public FailedRequest(String url, Type type, ArrayList<NameValuePair> parameters) {
		this.url = url;
		this.type = type;
		this.parameters = parameters;
	}

	public void save(Context context) {
		ContentValues cv = new ContentValues();
		cv.put("url", this.url);
		cv.put("type", this.type.toString());
		// The new row id links each parameter row to this request. The id field itself is not set
		// here, so delete() on this object uses its current id value.
		long id = Database.getInstance(context).insert(TABLE, cv);
		for (NameValuePair p : parameters) {
			new Parameters(p.getName(), p.getValue(), id).save(context);
		}
	}

	public void delete(Context context) {
		Database.getInstance(context).delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
		// remove the stored parameters that belong to this request
		Database.getInstance(context).delete("Parameters", "failedrequest_id = ?", new String[] { String.valueOf(id) });
	}

	public static ArrayList<FailedRequest> getFailedRequests(Context context) {
		ArrayList<FailedRequest> failedRequests = new ArrayList<FailedRequest>();
		// At most 20 rows are loaded per call, in no set order.
		Cursor c = Database.getInstance(context).executeQuery("SELECT * FROM FailedRequests LIMIT 20", null);
		if (c.moveToFirst())
			do {
				failedRequests.add(new FailedRequest(context, c));
			} while (c.moveToNext());
		c.close();
		return failedRequests;
	}
}
