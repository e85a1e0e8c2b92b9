/*
 * Keeps a single signed-in user in the Users table. save replaces any existing row with the user
 * from a login response, getUser reads that row back, and logout clears it.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.skypriority.database.Database;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public String userid;
	public String name;
	public String apitoken;
	public String login;
	public String password;

	public User(Cursor c) {
		userid = c.getString(c.getColumnIndex("userid"));
		name = c.getString(c.getColumnIndex("name"));
		apitoken = c.getString(c.getColumnIndex("apitoken"));
		login = c.getString(c.getColumnIndex("login"));
		password = c.getString(c.getColumnIndex("password"));
	}

	/**
	 * getString throws JSONException when userid, name or apitoken is missing, before any row is
	 * deleted, so the stored user stays in place.
	 */
	public static void save(Context context, JSONObject user, String login, String password) throws JSONException {
		ContentValues values = new ContentValues();

		values.put("userid", user.getString("userid"));
		values.put("name", user.getString("name"));
		values.put("apitoken", user.getString("apitoken"));
		values.put("login", login);
		// The password is only sent at login; it is not kept on the device.
		values.putNull("password");

		// Every row is deleted before the insert, so the table holds at most one user.
		Database.getInstance(context).delete("Users", null, null);
		Database.getInstance(context).insert("Users", values);
	}

	public static User getUser(Context context) {
		User user = null;

		// Returns null without querying while the database does not exist yet.
		if (Database.databaseExists(context)) {

			String query = "SELECT * FROM Users";

			Cursor c = Database.getInstance(context).rawQuery(query, null);
			// Only the first row is read; save keeps the table to a single row.
			if (c.moveToFirst()) {
				user = new User(c);
			}
			c.close();
		}
		return user;
	}

	public static void logout(Context context) {
		// Deletes every row in Users, after which getUser returns null.
		Database.getInstance(context).delete("Users", null, null);
	}
}
