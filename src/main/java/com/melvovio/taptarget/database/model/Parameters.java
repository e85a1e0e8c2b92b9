/*
 * Stores the name/value pairs of a failed request in the Parameters table, with each row tagged by
 * the id of its FailedRequests row. FailedRequest.save writes one Parameters row per pair.
 * getParameters turns all rows that carry a given request id back into a list of NameValuePair, in
 * the order SQLite returns them.
 */
package com.melvovio.taptarget.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.taptarget.database.Database;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Parameters {

	private final String TABLE = "Parameters";

	/**
	 * Column positions are taken from the first cursor and reused afterwards, so every query must
	 * select the Parameters columns in the same order.
	 */
	private static int idIndex = -1;
	private static int keyIndex = -1;
	private static int valueIndex = -1;
	private static int failedrequest_idIndex = -1;

	public long id;
	public String key;
	public String value;
	public long failedrequest_id;

	public Parameters(Cursor c) {
		if (idIndex == -1) {
			idIndex = c.getColumnIndex("id");
			keyIndex = c.getColumnIndex("key");
			valueIndex = c.getColumnIndex("value");
			failedrequest_idIndex = c.getColumnIndex("failedrequest_id");
		}

		this.id = c.getLong(idIndex);
		this.key = c.getString(keyIndex);
		this.value = c.getString(valueIndex);
		this.failedrequest_id = c.getLong(failedrequest_idIndex);
	}

	public Parameters(String key, String value, long failedrequest_id) {
		this.key = key;
		this.value = value;
		this.failedrequest_id = failedrequest_id;
	}

	public void save(Context context) {
		ContentValues cv = new ContentValues();
		cv.put("key", this.key);
		cv.put("value", this.value);
		// Passed as text. The column's INTEGER type lets SQLite store it as a number.
		cv.put("failedrequest_id", String.valueOf(this.failedrequest_id));
		Database.getInstance(context).insert(TABLE, cv);
	}

	private BasicNameValuePair getBasicNameValue() {
		// Used only by getParameters to hand each stored pair back in the form that FailedRequest
		// keeps in its list.
		return new BasicNameValuePair(key, value);
	}

	public void delete(Context context) {
		Database.getInstance(context).delete(TABLE, "id = ?", new String[] { String.valueOf(this.id) });
	}

	public static ArrayList<NameValuePair> getParameters(Context context, long id) {
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
		// The id is bound as a string and converted when compared with the INTEGER column, so 42
		// matches the row saved with failedrequest_id 42. There is no limit, so every pair of the
		// request is returned.
		Cursor c = Database.getInstance(context).executeQuery("SELECT * FROM Parameters WHERE failedrequest_id = ?", new String[] { String.valueOf(id) });
		if (c.moveToFirst())
			do {
				parameters.add(new Parameters(c).getBasicNameValue());
			} while (c.moveToNext());
		c.close();
		return parameters;
	}
}
