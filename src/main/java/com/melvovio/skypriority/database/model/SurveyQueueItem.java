/*
 * Holds finished survey answers in a local SurveyQueueItems table and maps each row to a plain
 * object. addToQueue builds one row from the survey, the application's location state, the device
 * IP address and the survey's notes, inserts it, and then gives each of the survey's pictures the
 * new row id. getTextnotes packs the survey's notes into one JSON string and then asks each note
 * to delete itself. delete removes the row's pictures before the row itself.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.skypriority.SkyApplication;
import com.melvovio.skypriority.database.Database;
import com.melvovio.skypriority.utils.IPAddress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SurveyQueueItem {

	public long id;
	public String surveyid;
	public String touchpointid;
	public String locationenabled;
	public String timestampcreated;
	public String arrivalairlineid;
	public String departureairlineid;
	public String lat;
	public String lon;
	public String ip;
	public String questionanswers;
	public String textnotes;

	/**
	 * Reads the row the cursor currently points at, looking up every column by name, so the query
	 * must return all twelve columns.
	 */
	public SurveyQueueItem(Cursor c) {
		id = c.getLong(c.getColumnIndex("id"));
		surveyid = c.getString(c.getColumnIndex("surveyid"));
		touchpointid = c.getString(c.getColumnIndex("touchpointid"));
		locationenabled = c.getString(c.getColumnIndex("locationenabled"));
		timestampcreated = c.getString(c.getColumnIndex("timestampcreated"));
		arrivalairlineid = c.getString(c.getColumnIndex("arrivalairlineid"));
		departureairlineid = c.getString(c.getColumnIndex("departureairlineid"));
		lat = c.getString(c.getColumnIndex("lat"));
		lon = c.getString(c.getColumnIndex("lon"));
		ip = c.getString(c.getColumnIndex("ip"));
		questionanswers = c.getString(c.getColumnIndex("questionanswers"));
		textnotes = c.getString(c.getColumnIndex("textnotes"));
	}

	/**
	 * The pictures are found by this row's id and deleted first, so none are left linked to a
	 * queue row that no longer exists.
	 */
	public void delete(Context context) {
		List<SurveyPicture> pics = SurveyPicture.getBySurveyQueueItemid(context, id);
		for (SurveyPicture pic : pics) pic.delete(context);
		Database.getInstance(context).delete("SurveyQueueItems", "id = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * Returns every queued row in the order the database yields them; an empty table gives an
	 * empty list, never null.
	 */
	public static ArrayList<SurveyQueueItem> getAll(Context context) {
		ArrayList<SurveyQueueItem> items = new ArrayList<>();

		String query = "SELECT * FROM SurveyQueueItems";

		Cursor c = Database.getInstance(context).rawQuery(query, null);
		// moveToFirst is false on an empty result, which skips the loop.
		if (c.moveToFirst()) {
			do {
				items.add(new SurveyQueueItem(c));
			} while (c.moveToNext());
		}
		c.close();

		return items;
	}

	/**
	 * survey must not be null because survey.id is read at once; a null arrival or departure
	 * airline id leaves that column out of the insert instead of writing null.
	 */
	public static void addToQueue(Context context, Survey survey, String touchpointid, String arrivalairlineid, String departureairlineid, String questionanswers) {
		ContentValues values = new ContentValues();

		values.put("surveyid", survey.id);
		values.put("touchpointid", touchpointid);
		// The location flag is stored as the text "1" or "0".
		values.put("locationenabled", ((SkyApplication) context.getApplicationContext()).isLocationEnabled() ? "1" : "0");
		// The creation time is the device's local time, formatted down to seconds with no time
		// zone.
		values.put("timestampcreated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		if (arrivalairlineid != null) values.put("arrivalairlineid", arrivalairlineid);
		if (departureairlineid != null) values.put("departureairlineid", departureairlineid);
		values.put("lat", ((SkyApplication) context.getApplicationContext()).getLatitude());
		values.put("lon", ((SkyApplication) context.getApplicationContext()).getLongitude());
		values.put("ip", IPAddress.getIPAddress());
		values.put("questionanswers", questionanswers);
		values.put("textnotes", getTextnotes(context, survey));

		// The insert must come before the picture loop, because the returned row id is what links
		// each picture to this queue item.
		long id = Database.getInstance(context).insert("SurveyQueueItems", values);

		List<SurveyPicture> pics = SurveyPicture.getBySurveyid(context, survey.id);
		for (SurveyPicture pic : pics) pic.addToQueue(context, id);
	}

	/**
	 * Example: notes "a" and "b" give {"textnotes":{"0":"a","1":"b"}}, and no notes give
	 * {"textnotes":{}}. If a put throws, the notes are not deleted and "{}" is returned.
	 */
	private static String getTextnotes(Context context, Survey survey) {
		List<SurveyNote> notes = SurveyNote.getAll(context, survey.id);

		JSONObject json = new JSONObject();
		try {
			JSONObject textnotes = new JSONObject();
			// Keys are the notes' list positions, written as strings.
			for (int i = 0, len = notes.size(); i < len; i++) 
				textnotes.put(String.valueOf(i), notes.get(i).text);
			json.put("textnotes", textnotes);	

			// Notes are deleted only after the JSON has been built, so their text is already
			// copied into the result.
			for (SurveyNote note : notes) note.delete(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
