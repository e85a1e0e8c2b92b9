/*
 * Maps rows of the TapFences table, which hold geofence and iBeacon entries, to objects and back.
 * Entries arrive as JSON and are saved with an insert-or-update keyed on their own id. They are
 * later read filtered by type: geofences sorted by closeness to the device's last network
 * location, iBeacons in no order. setActive and reset change the per-row active state and
 * timestamp without rewriting other columns. getToRemove finds stored rows whose ids are absent
 * from a given list.
 */
package com.melvovio.taptarget.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.melvovio.taptarget.database.Database;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TapFence {

	private static final String TABLE = "TapFences";
	
	/**
	 * Values of geofencetypeid that mark a row as a geofence (1) or an iBeacon (5). The type
	 * queries below filter on them.
	 */
	public static long TYPE_GEOFENCE = 1;
	public static long TYPE_I_BEACON = 5;
	
	/**
	 * Column positions are read from the first cursor and reused for all later rows. Every query
	 * here selects * from TapFences, so the column order stays the same.
	 */
	private static int idIndex = -1;
	private static int geofencetypeidIndex = -1;
	private static int nameIndex = -1;
	private static int latIndex = -1;
	private static int lonIndex = -1;
	private static int radiusIndex = -1;
	private static int addressIndex = -1;
	private static int useridIndex = -1;
	private static int bundleidIndex = -1;
	private static int tapconnectboxidIndex = -1;
	private static int redirectURLIndex = -1;
	private static int ibeacon_uuidIndex = -1;
	private static int ibeacon_majorIndex = -1;
	private static int ibeacon_minorIndex = -1;
	private static int ibeacon_radiusIndex = -1;
	private static int ibeacon_backgroundIndex = -1;
	private static int emailIndex = -1;
	private static int distanceIndex = -1;
	private static int isactiveIndex = -1;
	private static int timestampIndex = -1;

	public long id;
	public long geofencetypeid;
	public String name;
	public double lat;
	public double lon;
	public long radius;
	public String address;
	public String userid;
	public String bundleid;
	public long tapconnectboxid;
	public String redirectURL;
	public String ibeacon_uuid;
	public String ibeacon_major;
	public String ibeacon_minor;
	public String ibeacon_radius;
	public String ibeacon_background;
	public String email;
	public long distance;
	public boolean isactive;
	/**
	 * Stays 0 for entries built from JSON. Because save() writes it, saving such an entry sets the
	 * stored timestamp back to 0.
	 */
	public long timestamp = 0;

	public TapFence(Cursor c) {
		if (idIndex == -1) {
			idIndex = c.getColumnIndex("id");
			geofencetypeidIndex = c.getColumnIndex("geofencetypeid");
			nameIndex = c.getColumnIndex("name");
			latIndex = c.getColumnIndex("lat");
			lonIndex = c.getColumnIndex("lon");
			radiusIndex = c.getColumnIndex("radius");
			addressIndex = c.getColumnIndex("address");
			useridIndex = c.getColumnIndex("userid");
			bundleidIndex = c.getColumnIndex("bundleid");
			tapconnectboxidIndex = c.getColumnIndex("tapconnectboxid");
			redirectURLIndex = c.getColumnIndex("redirectURL");
			ibeacon_uuidIndex = c.getColumnIndex("ibeacon_uuid");
			ibeacon_majorIndex = c.getColumnIndex("ibeacon_major");
			ibeacon_minorIndex = c.getColumnIndex("ibeacon_minor");
			ibeacon_radiusIndex = c.getColumnIndex("ibeacon_radius");
			ibeacon_backgroundIndex = c.getColumnIndex("ibeacon_background");
			emailIndex = c.getColumnIndex("email");
			distanceIndex = c.getColumnIndex("distance");
			isactiveIndex = c.getColumnIndex("isactive");
			timestampIndex = c.getColumnIndex("timestamp");
		}

		this.id = c.getLong(idIndex);
		this.geofencetypeid = c.getLong(geofencetypeidIndex);
		this.name = c.getString(nameIndex);
		// lat and lon are stored as TEXT, and getDouble converts the text, so "52.1" becomes 52.1.
		this.lat = c.getDouble(latIndex);
		this.lon = c.getDouble(lonIndex);
		this.radius = c.getLong(radiusIndex);
		this.address = c.getString(addressIndex);
		this.userid = c.getString(useridIndex);
		this.bundleid = c.getString(bundleidIndex);
		this.tapconnectboxid = c.getLong(tapconnectboxidIndex);
		this.redirectURL = c.getString(redirectURLIndex);
		this.ibeacon_uuid = c.getString(ibeacon_uuidIndex);
		this.ibeacon_major = c.getString(ibeacon_majorIndex);
		this.ibeacon_minor = c.getString(ibeacon_minorIndex);
		this.ibeacon_radius = c.getString(ibeacon_radiusIndex);
		this.ibeacon_background = c.getString(ibeacon_backgroundIndex);
		this.email = c.getString(emailIndex);
		this.distance = c.getLong(distanceIndex);
		// The row counts as active only when the stored text is exactly "1". The column defaults
		// to '0'.
		this.isactive = c.getString(isactiveIndex).equals("1");
		this.timestamp = c.getLong(timestampIndex);
	}

	/**
	 * Reads every field with a get call, so a missing key throws JSONException. isactive and
	 * timestamp are not read and keep false and 0.
	 */
	public TapFence(JSONObject json) throws JSONException {
		this.id = json.getLong("id");
		this.geofencetypeid = json.getLong("geofencetypeid");
		this.name =  json.getString("name");
		this.lat = json.getDouble("lat");
		this.lon = json.getDouble("lon");
		this.radius =  json.getLong("radius");
		this.address =  json.getString("address");
		this.userid =  json.getString("userid");
		this.bundleid =  json.getString("bundleid");
		this.tapconnectboxid =  json.getLong("tapconnectboxid");
		this.redirectURL = json.getString("redirectURL");
		this.ibeacon_uuid = json.getString("ibeacon_uuid");
		this.ibeacon_major = json.getString("ibeacon_major");
		this.ibeacon_minor = json.getString("ibeacon_minor");
		this.ibeacon_radius = json.getString("ibeacon_radius");
		this.ibeacon_background = json.getString("ibeacon_background");
		this.email = json.getString("email");
		this.distance = json.getLong("distance");
	}

	public void save(Context context) {
		ContentValues cv = new ContentValues();
		// The server's id is used as the row id, which lets insertOrUpdate find the same entry on
		// later saves.
		cv.put("id", String.valueOf(this.id));
		cv.put("geofencetypeid", String.valueOf(this.geofencetypeid));
		cv.put("name", this.name);
		cv.put("lat", String.valueOf(this.lat));
		cv.put("lon", String.valueOf(this.lon));
		cv.put("radius", String.valueOf(this.radius));
		cv.put("address", this.address);
		cv.put("userid", this.userid);
		cv.put("bundleid", this.bundleid);
		cv.put("tapconnectboxid", String.valueOf(this.tapconnectboxid));
		cv.put("redirectURL", this.redirectURL);
		cv.put("ibeacon_uuid", this.ibeacon_uuid);
		cv.put("ibeacon_major", this.ibeacon_major);
		cv.put("ibeacon_minor", this.ibeacon_minor);
		cv.put("ibeacon_radius", this.ibeacon_radius);
		cv.put("ibeacon_background", this.ibeacon_background);
		cv.put("email", this.email);
		cv.put("distance", String.valueOf(this.distance));
		// isactive is not put, so an update keeps the row's current state and a new row takes the
		// column default '0'.
		cv.put("timestamp", this.timestamp);
		Database.getInstance(context).insertOrUpdate(TABLE, cv, "id = ?", new String[] { String.valueOf(this.id) });
	}

	public void setActive(Context context, boolean isactive) {
		ContentValues cv = new ContentValues();
		cv.put("isactive", isactive ? "1" : "0");
		Database.getInstance(context).update(TABLE, cv, "id = ?", new String[] { String.valueOf(this.id) });
	}
	
	/**
	 * With a null where clause, every TapFences row is marked inactive and its timestamp set to 0.
	 */
	public static void reset(Context context) {
		ContentValues cv = new ContentValues();
		cv.put("isactive", "0");
		cv.put("timestamp", 0);
		Database.getInstance(context).update(TABLE, cv, null, null);
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static TapFence getById(Context context, String id) {
		TapFence tapfence = null;
		Cursor c = Database.getInstance(context).executeQuery("SELECT * FROM TapFences WHERE id = ?", new String[] { id });
		if (c.moveToFirst())
			tapfence = new TapFence(c);
		c.close();
		return tapfence;
	}

	public static ArrayList<TapFence> getToRemove(Context context, String ids) {
		ArrayList<TapFence> tapfences = new ArrayList<TapFence>();
		// Each id becomes its own ? placeholder bound as an argument. For example, "('3', '7')"
		// gives (?,?) with the arguments 3 and 7.
		String[] idValues = splitIds(ids);
		StringBuilder placeholders = new StringBuilder("(");
		for (int i = 0; i < idValues.length; i++) {
			if (i > 0)
				placeholders.append(',');
			placeholders.append('?');
		}
		placeholders.append(')');
		// Returns the stored entries whose ids are not in the given list.
		Cursor c = Database.getInstance(context).executeQuery("SELECT * FROM TapFences WHERE id NOT IN " + placeholders.toString(), idValues);
		if (c.moveToFirst())
			do {
				tapfences.add(new TapFence(c));
			} while (c.moveToNext());
		c.close();
		return tapfences;
	}

	/**
	 * Accepts a list with or without surrounding parentheses, with ids optionally in single or
	 * double quotes, and drops blank parts. For example, "('3', '7',, 9)" becomes "'3', '7',, 9",
	 * which splits into four parts and yields 3, 7 and 9.
	 */
	private static String[] splitIds(String ids) {
		String list = ids.trim();
		if (list.startsWith("("))
			list = list.substring(1);
		if (list.endsWith(")"))
			list = list.substring(0, list.length() - 1);
		ArrayList<String> values = new ArrayList<String>();
		for (String part : list.split(",")) {
			String value = part.trim();
			// The length >= 2 check keeps a lone quote character, which both starts and ends with
			// a quote, from being cut with an invalid substring range.
			if (value.length() >= 2 && ((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\""))))
				value = value.substring(1, value.length() - 1);
			if (value.length() > 0)
				values.add(value);
		}
		return values.toArray(new String[values.size()]);
	}
	
	public static ArrayList<TapFence> getGeofences(Context context) {
		// Uses only the network provider's cached fix and requests no new location. Without a fix,
		// the sort below measures from latitude 0, longitude 0.
		Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		double mylat;
		double mylon;
		if( location == null ) {
			mylat = 0.0;
			mylon = 0.0;
		}
		else {
			mylat = location.getLatitude();
			mylon = location.getLongitude();
		}
		ArrayList<TapFence> tapfences = new ArrayList<TapFence>();
		// Sorts by squared difference in degrees, not true distance, and keeps the nearest 99.
		// Adding 0 turns the TEXT lat and lon values into numbers. For example, a device at 10, 20
		// and a fence at 11, 22 give (10-11)^2 + (20-22)^2 = 5.
		Cursor c = Database.getInstance(context).executeQuery("SELECT * FROM TapFences WHERE geofencetypeid = ? ORDER BY (? - (lat+0)) * (? - (lat+0)) + (? - (lon+0)) * (? - (lon+0)) ASC LIMIT 99 ", new String[] { String.valueOf(TYPE_GEOFENCE), String.valueOf(mylat), String.valueOf(mylat), String.valueOf(mylon), String.valueOf(mylon) });
		if( c.moveToFirst() )
			do {
				tapfences.add(new TapFence(c));
			} while (c.moveToNext());
		c.close();
		return tapfences;
	}
	
	public static int getGeofencesCount(Context context) {
		// Counts every geofence row, so the result can be larger than the 99 rows that
		// getGeofences returns.
		Cursor c = Database.getInstance(context).executeQuery("SELECT * FROM TapFences WHERE geofencetypeid = ?", new String[] { String.valueOf(TYPE_GEOFENCE) });
		int count = c.getCount();
		c.close();
		return count;
	}
	
	public static ArrayList<TapFence> getIBeacons(Context context) {
		ArrayList<TapFence> tapfences = new ArrayList<TapFence>();
		// No ordering or limit, so every iBeacon row is returned.
		Cursor c = Database.getInstance(context).executeQuery("SELECT * FROM TapFences WHERE geofencetypeid = ?", new String[] { String.valueOf(TYPE_I_BEACON) });
		if( c.moveToFirst() )
			do {
				tapfences.add(new TapFence(c));
			} while (c.moveToNext());
		c.close();
		return tapfences;
	}
}
