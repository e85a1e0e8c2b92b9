package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.skypriority.database.Database;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts of surveys, kept as a single row.
 */
public class Leaderboard {

	public int mysurveycount;
	public int totalsurveycount;
	
	public Leaderboard(){}
	public Leaderboard(Cursor c){
		mysurveycount = c.getInt(c.getColumnIndex("mysurveycount"));
		totalsurveycount = c.getInt(c.getColumnIndex("totalsurveycount"));
	}
	
	/**
	 * Get the Leaderboard, if none exists, an empty one is returned
	 * @param context
	 * @return leaderboard or empty leaderboard
	 */
	public static Leaderboard get(Context context){
		Leaderboard l = null;
		
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Leaderboard", null);
		if(c.moveToFirst())
			l = new Leaderboard(c);
		c.close();
		
		return l == null ? new Leaderboard() : l;
	}
	
	/**
	 * Insert a Leaderboard based on a JSONobject
	 * @param context
	 * @param json
	 * @throws JSONException
	 */
	public static void insertLeaderboard(Context context, JSONObject json) throws JSONException{
		JSONObject jsonObject = json.getJSONObject("result");
		ContentValues values = new ContentValues();
		values.put("mysurveycount", jsonObject.getString("mysurveycount"));
		values.put("totalsurveycount", jsonObject.getString("totalsurveycount"));
		// The values carry no id. The first insert into an empty table gets rowid 1 from the
		// INTEGER PRIMARY KEY, so later calls update that row. After logout empties the table, the
		// next insert gets 1 again.
		Database.getInstance(context).insertOrUpdate("Leaderboard", values, "id = ?", new String[]{"1"});
	}

	/**
	 * Delete all data from the Leaderboard table
	 * @param context
	 */
	public static void logout(Context context) {
		// Null conditions delete every row.
		Database.getInstance(context).delete("Leaderboard", null, null);
	}
}
