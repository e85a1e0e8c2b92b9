/*
 * Models airport touchpoints stored in the Touchpoints table, each loaded together with its
 * TouchpointType. getByIntent picks the touchpoints to show for an airport from the airline ids
 * carried in an Intent. inserTouchpoints applies a JSON sync array, inserting, updating or
 * deleting rows and passing nested type objects to TouchpointType. Flags are stored as 1 or 0 and
 * read back as booleans.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.JsonReader;

import com.melvovio.skypriority.database.Database;

import java.io.IOException;
import java.util.ArrayList;

public class Touchpoint {

	public String id;
	public String airport_id;
	public String airline_id;
	public String touchpointtype_id;
	public String name;
	public boolean enabled;
	public boolean isarrival;
	public boolean isdeparture;
	public boolean istransfer;
	public TouchpointType touchpointType;

	/**
	 * Runs one extra TouchpointTypes query for each row; touchpointType is null when no type with
	 * that id exists.
	 */
	public Touchpoint(Context context, Cursor c) {
		id = c.getString(c.getColumnIndex("id"));
		airport_id = c.getString(c.getColumnIndex("airport_id"));
		airline_id = c.getString(c.getColumnIndex("airline_id"));
		touchpointtype_id = c.getString(c.getColumnIndex("touchpointtype_id"));
		name = c.getString(c.getColumnIndex("name"));
		enabled = c.getInt(c.getColumnIndex("enabled")) == 1;
		isarrival = c.getInt(c.getColumnIndex("isarrival")) == 1;
		isdeparture = c.getInt(c.getColumnIndex("isdeparture")) == 1;
		istransfer = c.getInt(c.getColumnIndex("istransfer")) == 1;
		
		touchpointType = TouchpointType.getById(context, touchpointtype_id);
	}

	/**
	 * Returns only the first matching row, or null when none matches.
	 */
	public static Touchpoint getByAirportAirlineAndType(Context context, String airport_id, String airline_id, String touchpointtype_id) {
		Touchpoint touchpoint = null;

		String query = "SELECT Touchpoints.* FROM Touchpoints WHERE airport_id = ? AND airline_id = ? AND touchpointtype_id = ?";

		Cursor c = Database.getInstance(context).rawQuery(query, new String[]{airport_id, airline_id, touchpointtype_id});
		if (c.moveToFirst()) {
			touchpoint = new Touchpoint(context, c);
		}
		c.close();

		return touchpoint;
	}

	/**
	 * With both airline ids present the journey is treated as a transfer and needs one of two
	 * three-way queries; with only one id, that airline's touchpoints are listed in type sort
	 * order.
	 */
	public static ArrayList<Touchpoint> getByIntent(Context context, Intent intent) {
		String airport_id = intent.getStringExtra("airport_id");
		String arrivalairlineid = intent.getStringExtra("arrivalairlineid");
		String departureairlineid = intent.getStringExtra("departureairlineid");

		ArrayList<Touchpoint> touchpoints = new ArrayList<>();
		Cursor c;
		if (arrivalairlineid != null && departureairlineid != null) {
			// Matches transfer-only touchpoints, flagged neither arrival nor departure, that
			// belong to either airline.
			String query_unique = "SELECT Touchpoints.* FROM Touchpoints " +
				    "INNER JOIN TouchpointTypes ON Touchpoints.touchpointtype_id == TouchpointTypes.id " + 
					"WHERE airport_id = ? " +
					"AND istransfer == '1' " +
					"AND isarrival == '0' " +
					"AND isdeparture == '0' " +
					"AND (airline_id = ? OR airline_id = ?)";
			
			// Arrival touchpoints come from the arrival airline and departure touchpoints from the
			// departure airline. General touchpoints come from the arrival airline only. GROUP BY
			// keeps one row per type, chosen by SQLite.
			String query = "SELECT Touchpoints.* FROM Touchpoints " +
					   "INNER JOIN TouchpointTypes ON Touchpoints.touchpointtype_id == TouchpointTypes.id " + 
					   "WHERE airport_id = ? " +
					   "AND ((isarrival == '1' AND airline_id = ?) " +
							"OR (isdeparture == '1' AND airline_id = ?) " +
							"OR (isarrival == '0' AND isdeparture == '0' AND airline_id = ?)) " +
					   "GROUP BY Touchpoints.touchpointtype_id " +
					   "ORDER BY TouchpointTypes.sortorder";

			// Same as query, except general touchpoints may belong to either airline.
			String query_dup = "SELECT Touchpoints.* FROM Touchpoints " +
					   "INNER JOIN TouchpointTypes ON Touchpoints.touchpointtype_id == TouchpointTypes.id " + 
					   "WHERE airport_id = ? " +
					   "AND ((isarrival == '1' AND airline_id = ?) " +
							"OR (isdeparture == '1' AND airline_id = ?) " +
							"OR (isarrival == '0' AND isdeparture == '0' AND (airline_id = ? OR airline_id = ?))) " +
					   "GROUP BY Touchpoints.touchpointtype_id " +
					   "ORDER BY TouchpointTypes.sortorder";
			
			Cursor unique = Database.getInstance(context).rawQuery(query_unique, new String[]{airport_id, arrivalairlineid, departureairlineid});
			int count = unique.getCount();
			unique.close();
			// Example: if both airlines have a transfer-only touchpoint, count is 2 and query is
			// used; a count of 0 or 1 selects query_dup. The argument arrays must match the
			// placeholders in order, four for query and five for query_dup.
			c = count > 1 ? Database.getInstance(context).rawQuery(query, new String[]{airport_id, arrivalairlineid, departureairlineid, arrivalairlineid}) : Database.getInstance(context).rawQuery(query_dup, new String[]{airport_id, arrivalairlineid, departureairlineid, arrivalairlineid, departureairlineid});
		} else {
			String query = "SELECT Touchpoints.* FROM Touchpoints " +
					   "INNER JOIN TouchpointTypes ON Touchpoints.touchpointtype_id == TouchpointTypes.id " + 
					   "WHERE airport_id = ? " +
					   "AND airline_id = ? " +
					   "ORDER BY TouchpointTypes.sortorder";
			
			// Falls back to the departure airline when the arrival id is missing.
			c = Database.getInstance(context).rawQuery(query, new String[]{airport_id, arrivalairlineid != null ? arrivalairlineid : departureairlineid});
		}
		if (c.moveToFirst()) {
			do {
				touchpoints.add(new Touchpoint(context, c));
			} while (c.moveToNext());
		}
		c.close();

		return touchpoints;
	}

	/**
	 * Expects an array of objects, and each value is read as a string. A nested touchpointtype is
	 * written as soon as it is read, so the type row exists before its touchpoint row is saved.
	 */
	public  static void inserTouchpoints(Context context, JsonReader reader) throws IOException {
		Database db = Database.getInstance(context);

		reader.beginArray();

		while (reader.hasNext()) {
			reader.beginObject();

			boolean delete = false;
			ContentValues values = new ContentValues();

			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("id")) {
					values.put("id", reader.nextString());
				} else if (name.equals("airport_id")) {
					values.put("airport_id", reader.nextString());
				} else if (name.equals("airline_id")) {
					values.put("airline_id", reader.nextString());
				} else if (name.equals("touchpointtype_id")) {
					values.put("touchpointtype_id", reader.nextString());
				} else if (name.equals("name")) {
					values.put("name", reader.nextString());
				} else if (name.equals("enabled")) {
					values.put("enabled", reader.nextString());
				} else if (name.equals("isarrival")) {
					values.put("isarrival", reader.nextString());
				} else if (name.equals("isdeparture")) {
					values.put("isdeparture", reader.nextString());
				} else if (name.equals("istransfer")) {
					values.put("istransfer", reader.nextString());
				} else if (name.equals("touchpointtype")) {
					// insertTouchpointType consumes the whole nested object, which leaves the
					// reader at this object's next name.
					TouchpointType.insertTouchpointType(context, reader);
				} else if (name.equals("isdeleted")) {
					// Only the string "1" marks the row for deletion; any other value keeps it.
					delete = reader.nextString().equals("1");
				} else {
					reader.skipValue();
				}
			}

			// The write happens after every field has been read, so the id is known whatever order
			// the keys arrive in.
			if (delete) {
				db.delete("Touchpoints", "id = ?", new String[]{(String) values.get("id")});
			} else {
				db.insertOrUpdate("Touchpoints", values, "id = ?", new String[]{(String) values.get("id")});
			}

			reader.endObject();
		}

		reader.endArray();
	}
}
