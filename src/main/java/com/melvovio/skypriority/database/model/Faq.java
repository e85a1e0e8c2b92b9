/*
 * Maps the Faqs table to objects, reading one FAQ by id or all FAQs ordered by sortorder. It syncs
 * the table from a JSON stream whose result array lists FAQs to upsert or delete by id. The sync
 * runs in one transaction on the Database singleton, so a parse failure leaves the table as it
 * was.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.skypriority.database.Database;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Faq {

	public String id;
	public String title;
	public String text;
	public int sortorder;
	
	public Faq(Cursor c){
		id = c.getString(c.getColumnIndex("id"));
		title = c.getString(c.getColumnIndex("title"));
		text = c.getString(c.getColumnIndex("text"));
		// sortorder is read as an int, matching the INTEGER column that getFaqs orders by.
		sortorder = c.getInt(c.getColumnIndex("sortorder"));
	}
	
	/**
	 * Find a single Faq by id
	 * @param context
	 * @param id
	 * @return faq or null
	 */
	public static Faq getById(Context context, String id){
		Faq f = null;
		
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Faqs WHERE id = ?", new String[]{ id });
		if(c.moveToFirst()){
			f = new Faq(c);
		}
		c.close();
		
		return f;
	}
	
	/**
	 * Get all the Faqs
	 * @param context
	 * @return list of faqs
	 */
	public static ArrayList<Faq> getFaqs(Context context){
		ArrayList<Faq> faqs = new ArrayList<Faq>();
		
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Faqs ORDER BY sortorder", null);
		if(c.moveToFirst()){
			do{
				faqs.add(new Faq(c));
			}while(c.moveToNext());
		}				
		c.close();
		
		return faqs;
	}
	
	/**
	 * Insert faqs based on an inputstream
	 * @param context
	 * @param is
	 * @throws IOException
	 */
	public static void insertFaqs(Context context, InputStream is) throws IOException{
		Field[] fields = Faq.class.getDeclaredFields();
		List<String> fieldnames = new ArrayList<String>();
		for(Field f : fields)
			fieldnames.add(f.getName());
		
		// Unlike the airport parsers, this reader is not set lenient, so the stream must be strict
		// JSON.
		JsonReader reader = new JsonReader(new InputStreamReader(is));
		
		Database db = Database.getInstance(context);
		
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
							boolean delete = false;
							ContentValues values = new ContentValues();
							while(reader.hasNext()){
								name = reader.nextName();
							
								// Only keys that match a declared field are stored, and a JSON
								// null for one of them leaves that column out of the row.
								if(fieldnames.contains(name) && reader.peek() != JsonToken.NULL){
									values.put(name, reader.nextString());
								}else if(name.equals("isdeleted")){
				            		delete = reader.nextString().equals("1");
				            	}else{
									reader.skipValue();
								}
							}
							// When isdeleted is 1 the FAQ is deleted by id. Otherwise an update by
							// id runs first, and an insert follows only when no row matched.
							if(delete)
								db.delete("Faqs", "id = ?", new String[]{(String)values.get("id")});
							else
								db.insertOrUpdate("Faqs", values, "id = ?", new String[]{(String)values.get("id")});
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
			// Reached only when the whole document has parsed; otherwise endTransaction below
			// rolls back every delete and upsert from this call.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			reader.close();
		}
	}
	
}
