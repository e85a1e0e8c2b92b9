/*
 * Maps the Airlines table to plain objects. A cursor constructor reads one row, two static queries
 * return the rows for one airport or one row per picture URL, and a streaming JSON parser upserts
 * or deletes rows for a single airport. Every read and write goes through the shared Database
 * singleton.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.skypriority.database.Database;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Airline {
	
	public String id;
	public String airport_id;
	public String name;
	public String code;
	public String picture_url;
	
	/**
	 * Reads the row the cursor is currently on, so the caller must have positioned it. The INTEGER
	 * id column is read back as a string.
	 */
	public Airline(Cursor c){
		id = c.getString(c.getColumnIndex("id"));
		airport_id = c.getString(c.getColumnIndex("airport_id"));
		name = c.getString(c.getColumnIndex("name"));
		code = c.getString(c.getColumnIndex("code"));
		picture_url = c.getString(c.getColumnIndex("picture_url"));
	}
	
	/**
	 * Get all airlines that belong to a certain airport
	 * @param context
	 * @param airport_id
	 * @return an ArrayList of Airlines
	 */
	public static ArrayList<Airline> getByAirport(Context context, String airport_id){
		ArrayList<Airline> airlines = new ArrayList<Airline>();
		
		Cursor c = Database.getInstance(context).rawQuery(
				"SELECT * FROM Airlines WHERE airport_id = ?", 
				new String[]{airport_id});
		// moveToFirst returns false on an empty result, so an airport with no airlines yields an
		// empty list, not null.
		if(c.moveToFirst()){
			do{
				airlines.add(new Airline(c));
			}while(c.moveToNext());
		}
		c.close();
		
		return airlines;
	}
	
	/**
	 * Get the unique airlines, filtered based on picture_url
	 * @param context
	 * @return an ArrayList of Airlines
	 */
	public static ArrayList<Airline> getUniqueAirlines(Context context){
		ArrayList<Airline> airlines = new ArrayList<Airline>();
		
		// GROUP BY picture_url returns one row per distinct picture_url, with all NULL URLs in a
		// single group. For the other columns SQLite takes the values of some row in each group.
		Cursor c = Database.getInstance(context).rawQuery(
				"SELECT * FROM Airlines GROUP BY picture_url", 
				null);
		if(c.moveToFirst()){
			do{
				airlines.add(new Airline(c));
			}while(c.moveToNext());
		}
		c.close();
		
		return airlines;
	}
	
	/**
	 * Insert airlines based on a JsonReader stream
	 * @param context
	 * @param reader
	 * @param airport_id
	 * @throws IOException
	 */
	public static void insertAirlines(Context context, JsonReader reader, String airport_id) throws IOException{
		// The declared field names serve as both the accepted JSON keys and the column names, so
		// only keys named like a field are copied into the row.
		Field[] fields = Airline.class.getDeclaredFields();
		List<String> fieldnames = new ArrayList<String>();
		for(Field f : fields)
			fieldnames.add(f.getName());
		
		Database db = Database.getInstance(context);
		
        reader.beginArray();
        while (reader.hasNext()) {
        	// Each array element must be an object with a single member, either airline or some
        	// other member that gets skipped. The endObject at the bottom of the loop expects the
        	// element to close right after that one value.
        	reader.beginObject();
        	
        	if(reader.nextName().equals("airline")){
	        	reader.beginObject();
	        	boolean delete = false; 
	        	ContentValues values = new ContentValues();
	            while (reader.hasNext()) {
	            	String name = reader.nextName();
	            	if(fieldnames.contains(name) && reader.peek() != JsonToken.NULL){
	            		values.put(name, reader.nextString());
	            	}else if(name.equals("isdeleted")){
	            		delete = reader.nextString().equals("1");
	            	} else {
	            		reader.skipValue();
	            	}
	            }
	            // The airport_id argument overwrites any airport_id from the JSON, so every row is
	            // stored under the airport being parsed. Together with id it forms the key for
	            // both the delete and the upsert.
	            values.put("airport_id", airport_id);
	        	
	            if(delete)
	        		db.delete("Airlines", "id = ? AND airport_id = ?", new String[]{values.getAsString("id"), values.getAsString("airport_id")});
	        	else
	        		db.insertOrUpdate("Airlines", values, "id = ? AND airport_id = ?", new String[]{values.getAsString("id"), values.getAsString("airport_id")});
	        	reader.endObject();
        	}else{
        		reader.skipValue();
        	}
        	reader.endObject();
        }
        reader.endArray();
	}
}
