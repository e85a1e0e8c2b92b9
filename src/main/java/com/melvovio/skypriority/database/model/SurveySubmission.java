/*
 * Records when a survey was submitted for a touchpoint and an arrival and departure airline pair,
 * and answers whether submissions fall inside a three-hour window. Times are stored as Unix
 * seconds so they can be compared with SQLite's STRFTIME('%s', 'now').
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.skypriority.database.Database;

public class SurveySubmission {

	public String id;
	public String touchpointid;
	public long date;
	public String arrivalairlineid;
	public String departureairlineid;

	/**
	 * date is in seconds, not milliseconds. The where clause on all three ids is passed to
	 * insertOrUpdate to find the row for this combination.
	 */
	public static void addSubmission(Context context, String touchpointid, String arrivalairlineid, String departureairlineid) {
		ContentValues values = new ContentValues();
		
		values.put("touchpointid", touchpointid);
		values.put("date", System.currentTimeMillis() / 1000);
		values.put("arrivalairlineid", arrivalairlineid);
		values.put("departureairlineid", departureairlineid);

		String where = "touchpointid = ? AND arrivalairlineid = ? AND departureairlineid = ?";
		String[] whereArgs = new String[]{touchpointid, arrivalairlineid, departureairlineid};

		Database.getInstance(context).insertOrUpdate("SurveySubmissions", values, where, whereArgs);
	}

	// Only submissions from the last three hours count
	public static boolean isSubmitted(Context context, String touchpointid, String arrivalairlineid, String departureairlineid) {
		// Adding 0 makes SQLite compare date as a number; the window is 60 * 60 * 3 = 10800
		// seconds back from now.
		String query = "SELECT * FROM SurveySubmissions " +
					   "WHERE touchpointid = ? " +
					   "AND arrivalairlineid = ? " + 
					   "AND departureairlineid = ? " +
					   "AND date + 0 > STRFTIME('%s', 'now') - (60 * 60 * 3)";

		Cursor c = Database.getInstance(context).rawQuery(query, new String[]{touchpointid, arrivalairlineid, departureairlineid});
		boolean isSubmitted = c.moveToFirst();
		c.close();

		return isSubmitted;
	}

	/**
	 * Counts submissions for the airline pair across every touchpoint, using the same three-hour
	 * window; getCount gives the number of matching rows.
	 */
	public static int getSubmittedCount(Context context, String arrivalairlineid, String departureairlineid) {
		String query = "SELECT * FROM SurveySubmissions " +
					   "WHERE arrivalairlineid = ? " + 
					   "AND departureairlineid = ? " +
					   "AND date + 0 > STRFTIME('%s', 'now') - (60 * 60 * 3)";


		Cursor c = Database.getInstance(context).rawQuery(query, new String[]{arrivalairlineid, departureairlineid});
		int count = c.getCount();
		c.close();

		return count;
	}
}
