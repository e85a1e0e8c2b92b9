/*
 * Maps the Airports table to objects and fills it from streamed JSON. Read helpers return one
 * airport by id, all airports sorted by name, the first by name, or the nearest within 5 km of a
 * location. insertAirports and insertAllAirportDetail upsert airport rows. The parsers also pass
 * nested surveys, airline or touchpoint values to the other model classes on the same JsonReader.
 * Each parser runs in one transaction on the Database singleton, and the last chosen airport id is
 * cached in shared preferences with a timestamp.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.skypriority.database.Database;
import com.melvovio.skypriority.utils.ProgressReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Airport {
	
	public String id;
	public String name;
	public String code;
	public String city;
	public double lat;
	public double lon;
	public String number;
	public String street;
	public String zip;
	public String country;
	public String picture_url;
	public String timestampupdated;
	
	public Airport(){}
	public Airport(Cursor c){
		id = c.getString(c.getColumnIndex("id"));
		name = c.getString(c.getColumnIndex("name"));
		code = c.getString(c.getColumnIndex("code"));
		city = c.getString(c.getColumnIndex("city"));
		lat = c.getDouble(c.getColumnIndex("lat"));
		lon = c.getDouble(c.getColumnIndex("lon"));
		number = c.getString(c.getColumnIndex("number"));
		street = c.getString(c.getColumnIndex("street"));
		zip = c.getString(c.getColumnIndex("zip"));
		country = c.getString(c.getColumnIndex("country"));
		picture_url = c.getString(c.getColumnIndex("picture_url"));
		timestampupdated = c.getString(c.getColumnIndex("timestampupdated"));
	}
	
	/**
	 * Find the closest airport based on a location
	 * if no airport is within 5000m, null is returned
	 * @param context
	 * @param location
	 * @return airport or null if no airport is within 5000m
	 */
	public static Airport getClosest(Context context, Location location){
		Airport a = null;
		
		if(location != null){
			// Ranks airports by squared difference in degrees. SQLite fills the bare * columns
			// from the row that produced the MIN, so the cursor holds that airport. For a location
			// at 52.0, 4.0, an airport at 52.01, 4.0 scores 0.0001.
			Cursor c = Database.getInstance(context).rawQuery(
		            String.format("SELECT MIN(((lat - %1$s) * (lat - %1$s)) + ((lon - %2$s) * (lon - %2$s))), *" +
		            		" FROM Airports",
		            		String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())), 
		            null);
			if(c.moveToFirst()){
				a = new Airport(c);	
			}
			c.close();
			
			// The degree score only picks a candidate; the real check is the distance in metres
			// from Location.distanceTo. An airport at 52.01, 4.0 (about 1.1 km away) is kept,
			// while one 0.1 degree away (about 11 km) gives null.
			Location airportloc = new Location((String)null);
			airportloc.setLatitude(a.lat);
			airportloc.setLongitude(a.lon);
			a = airportloc.distanceTo(location) <= 5000 ? a : null;
		}
		
		return a;
	}
	
	/**
	 * Get a single airport by id
	 * @param context
	 * @param id
	 * @return airport or null
	 */
	public static Airport getById(Context context, String id){
		Airport a = null;
		
		// A null id falls back to the first airport by name, which is an empty Airport rather than
		// null when the table is empty. A non-null id with no match returns null.
		if(id == null){
			a = getFirst(context);
		}else{
			Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Airports WHERE id = ?", new String[]{ id });
			if(c.moveToFirst()){
				a = new Airport(c);
			}
			c.close();
		}
		
		return a;
	}
	
	/**
	 * Get a all airports
	 * @param context
	 * @return list of airports
	 */
	public static ArrayList<Airport> getAll(Context context){
		ArrayList<Airport> airports = new ArrayList<Airport>();
		// COLLATE NOCASE sorts names regardless of letter case. getAll and getFirst use the same
		// order, so getFirst returns the first entry of getAll.
		Cursor c = Database.getInstance(context).rawQuery(
				"SELECT * FROM Airports ORDER BY name COLLATE NOCASE", null);
		if(c.moveToFirst()){
			do{
				airports.add(new Airport(c));
			}while(c.moveToNext());
		}
		c.close();
		
		return airports;
	}
	
	/**
	 * Get first airport found in database
	 * @param context
	 * @return airport or empty airport object
	 */
	public static Airport getFirst(Context context){
		Airport a = null;
		
		Cursor c = Database.getInstance(context).rawQuery(
				"SELECT * FROM Airports ORDER BY name COLLATE NOCASE", null);
		if(c.moveToFirst()){
			a = new Airport(c);
		}
		c.close();
		
		return a == null ? new Airport() : a;
	}
	
	/**
	 * Insert airports based on a JsonReader stream
	 * @param context
	 * @param is
	 * @throws IOException
	 */
	public static void insertAirports(Context context, InputStream is, int contentLength, ProgressReader.ProgressListener listener) throws IOException{
		Field[] fields = Airport.class.getDeclaredFields();
		List<String> fieldnames = new ArrayList<String>();
		for(Field f : fields)
			fieldnames.add(f.getName());
		
		// ProgressReader wraps the raw stream with the expected contentLength and the listener, so
		// progress is reported as the JSON is consumed. Lenient mode relaxes JSON syntax checks.
		JsonReader reader = new JsonReader(new ProgressReader(is, contentLength, listener));
		reader.setLenient(true);
		
		Database db = Database.getInstance(context);
		
		// If anything below throws, setTransactionSuccessful is skipped and endTransaction in the
		// finally block rolls back every row written so far. That includes rows written by
		// Survey.insertSurvey.
		db.beginTransaction();
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String name = reader.nextName();
				if(name.equals("result")){
					reader.beginArray();
					while(reader.hasNext()){
						if(reader.peek() != JsonToken.NULL){
							reader.beginObject();
							ContentValues values = new ContentValues();
							boolean delete = false;
							while(reader.hasNext()){
								name = reader.nextName();
							
				            	// Keys that match a field name are stored as strings under that
				            	// column. The JSON key long goes to column lon, while lat already
				            	// matches. A JSON null leaves the column out of the row instead of
				            	// writing NULL.
				            	if(fieldnames.contains(name) && reader.peek() != JsonToken.NULL){
				            		values.put(name, reader.nextString());
				            	}else if(name.equals("long") && reader.peek() != JsonToken.NULL){
				            		values.put("lon", reader.nextString());
				            	}else if(name.equals("isdeleted")){
				            		delete = reader.nextString().equals("1");
				            	} else {
				            		reader.skipValue();
				            	}
							}
							
							// The delete is decided only after the whole object is read, so
							// isdeleted may come before or after id. A value of 1 removes the row;
							// any other value upserts it.
							if(delete)
				            	db.delete("Airports", "id = ?", new String[]{(String)values.get("id")});
				            else
				            	db.insertOrUpdate("Airports", values, "id = ?", new String[]{(String)values.get("id")});
							reader.endObject();
						}else{
							reader.skipValue();
						}
					}
					reader.endArray();
				} else if(name.equals("surveys")){
					// Survey.insertSurvey reads from the same reader. It must consume exactly the
					// surveys value, or this name loop loses its place.
					Survey.insertSurvey(context, reader);
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			reader.close();
		}
	}

	/**
	 * Insert airport details based on a JsonReader stream an airport id
	 * @param context
	 * @param is
	 * @param id
	 * @throws IOException
	 */
	public static void insertAirportDetail(Context context, InputStream is, String id) throws IOException{
		// Airline and touchpoint rows are written for the given id; the airport row itself is not
		// written.
		JsonReader reader = new JsonReader(new InputStreamReader(is));
		reader.setLenient(true);
		
		Database db = Database.getInstance(context);
		
		db.beginTransaction();
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String name = reader.nextName();
				if(name.equals("result")){
					reader.beginObject();
					while(reader.hasNext()){
						name = reader.nextName();
						if(name.equals("airportairlines")){ 
							Airline.insertAirlines(context, reader, id);
						}else if(name.equals("touchpoints")){ 
							Touchpoint.inserTouchpoints(context, reader);
						}else{
							reader.skipValue();
						}
					}
					reader.endObject();
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			reader.close();
		}
	}
	
	/**
	 * Insert all airports with their details based on a JsonReader stream
	 * @param context
	 * @param is
	 * @throws IOException
	 */
	public static void insertAllAirportDetail(Context context, InputStream is) throws IOException{
		JsonReader reader = new JsonReader(new InputStreamReader(is));
		reader.setLenient(true);
		
		Database db = Database.getInstance(context);
		Field[] fields = Airport.class.getDeclaredFields();
		List<String> fieldnames = new ArrayList<String>();
		for(Field f : fields)
			fieldnames.add(f.getName());
		
		db.beginTransaction();
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String name = reader.nextName();
				if(name.equals("result")){
					reader.beginArray();
					while(reader.hasNext()){
						if(reader.peek() != JsonToken.NULL){
							reader.beginObject();
							
							ContentValues values = new ContentValues();
							while(reader.hasNext()){
								name = reader.nextName();
							
				            	if(fieldnames.contains(name) && reader.peek() != JsonToken.NULL){
				            		values.put(name, reader.nextString());
				            	}else if(name.equals("long") && reader.peek() != JsonToken.NULL){
				            		values.put("lon", reader.nextString());
				            	}else if(name.equals("airportairlines")){
				            		Airline.insertAirlines(context, reader, values.getAsString("id"));
				            	}else if(name.equals("touchpoints")){
				            		Touchpoint.inserTouchpoints(context, reader);
				            	} else {
				            		reader.skipValue();
				            	}
							}
							
				            // No isdeleted branch exists in this parser. Every airport object is
				            // upserted by id after its nested arrays have been stored.
				            db.insertOrUpdate("Airports", values, "id = ?", new String[]{(String)values.get("id")});
							
							reader.endObject();
						}else{
							reader.skipValue();
						}
					}
					reader.endArray();
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			reader.close();
		}
	}
	
	/**
	 * commit writes the preferences synchronously. The saved time starts the window that
	 * getCachedAirport checks.
	 */
	public static void saveAirport(Context context, Airport a){
		getSharedPreferences(context).edit()
		.putLong("time", System.currentTimeMillis())
		.putString("id", a.id)
		.commit();
	}
	
	public static Airport getCachedAirport(Context context){
		Airport a = null;
		SharedPreferences pref = getSharedPreferences(context);
		// The window is 3 * 60 * 60 * 1000 = 10,800,000 ms, and a time of -1 means nothing was
		// saved. The saved id is looked up in the table again, so an airport deleted since then
		// comes back null.
		long time = pref.getLong("time", -1);
		
		// cached airport is valid for 3 hours
		if(time != -1 && System.currentTimeMillis() - time <= 3 * 60 * 60 * 1000)
			a = Airport.getById(context, pref.getString("id", "0"));
		
		return a;
	}
	
	private static SharedPreferences getSharedPreferences(Context context){
		// The preferences file is named after Airport.class.toString(), which is "class " followed
		// by the fully qualified class name.
		return context.getSharedPreferences(Airport.class.toString(), Context.MODE_PRIVATE);
	}
}
