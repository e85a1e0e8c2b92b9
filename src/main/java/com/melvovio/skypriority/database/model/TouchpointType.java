/*
 * Models touchpoint categories in the TouchpointTypes table: a name, an icon, whether pictures are
 * allowed, and the sort order used by Touchpoint queries. Rows are loaded by id or reduced to one
 * per icon, and they are written from a JSON object during sync.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.skypriority.database.Database;

import java.io.IOException;
import java.util.ArrayList;

public class TouchpointType {

	public String id;
	public String name;
	public String icon;
	public boolean allow_picture;
	public int sortorder;

	public TouchpointType(Cursor c) {
		id = c.getString(c.getColumnIndex("id"));
		name = c.getString(c.getColumnIndex("name"));
		icon = c.getString(c.getColumnIndex("icon"));
		allow_picture = c.getInt(c.getColumnIndex("allow_picture")) == 1;
		sortorder = c.getInt(c.getColumnIndex("sortorder"));
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static TouchpointType getById(Context context, String id) {
		TouchpointType type = null;
		
		String query = "SELECT * FROM TouchpointTypes WHERE id = ?";

		Cursor c = Database.getInstance(context).rawQuery(query, new String[]{id});
		if (c.moveToFirst()) {
			type = new TouchpointType(c);
		}
		c.close();

		return type;
	}

	public static ArrayList<TouchpointType> getUniqueTouchpointTypes(Context context) {
		ArrayList<TouchpointType> types = new ArrayList<>();

		// GROUP BY icon yields one row per distinct icon; the other columns come from one row of
		// each group, chosen by SQLite.
		String query = "SELECT * FROM TouchpointTypes GROUP BY icon";

		Cursor c = Database.getInstance(context).rawQuery(query, null);
		if (c.moveToFirst()) {
			do {
				types.add(new TouchpointType(c));
			} while (c.moveToNext());
		}
		c.close();

		return types;
	}

	/**
	 * Reads exactly one object from the reader's current position and consumes its closing brace,
	 * so a caller looping over an enclosing object can carry on.
	 */
	public static void insertTouchpointType(Context context, JsonReader reader) throws IOException {
		reader.beginObject();

		boolean delete = false;
		ContentValues values = new ContentValues();

		while (reader.hasNext()) {
			String name = reader.nextName();
			// A JSON null is skipped for any key, so that column is left out of values instead of
			// being set to null; a null isdeleted leaves delete false.
			if (reader.peek() == JsonToken.NULL) {
				reader.skipValue();
			} else if (name.equals("id")) {
				values.put("id", reader.nextString());
			} else if (name.equals("name")) {
				values.put("name", reader.nextString());
			} else if (name.equals("icon")) {
				values.put("icon", reader.nextString());
			} else if (name.equals("allow_picture")) {
				values.put("allow_picture", reader.nextString());
			} else if (name.equals("sortorder")) {
				values.put("sortorder", reader.nextString());
			} else if (name.equals("isdeleted")) {
				// Only the string "1" marks the type for deletion.
				delete = reader.nextString().equals("1");
			} else {
				reader.skipValue();
			}
		}

		if (delete) {
			Database.getInstance(context).delete("TouchpointTypes", "id = ?", new String[]{(String) values.get("id")});
		} else {
			Database.getInstance(context).insertOrUpdate("TouchpointTypes", values, "id = ?", new String[]{(String) values.get("id")});
		}

		reader.endObject();
	}
}
