/*
 * Stores analytics events as one JSON text per row in the Logs table. save() writes rows, getLogs
 * reads them back 20 at a time, and delete() removes them by id.
 */
package com.melvovio.taptarget.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.taptarget.database.Database;

import java.util.ArrayList;

public class Log {
	
	private final String TABLE = "Logs";
	
	/**
	 * Found from the first cursor and reused for all later rows, so every cursor must have the
	 * Logs column order.
	 */
	private static int idIndex = -1;
	private static int parametersIndex = -1;
	
	public long id;
	public String parameters;
	
	public Log(Cursor c) {
		if( idIndex == -1 ) {
			idIndex = c.getColumnIndex("id");
			parametersIndex = c.getColumnIndex("parameters");
		}
		
		this.id = c.getLong(idIndex);
		this.parameters = c.getString(parametersIndex);
	}
	
	/**
	 * Leaves id at 0. Only rows read from a cursor carry the real id that delete() needs.
	 */
	public Log(String parameters) {
		this.parameters = parameters;
	}
	
	public void save(Context context) {
		ContentValues cv = new ContentValues();
		cv.put("parameters", this.parameters);
		Database.getInstance(context).insert(TABLE, cv);
	}
	
	public void delete(Context context) {
		Database.getInstance(context).delete(TABLE, "id = ?", new String[] { String.valueOf(this.id) });
	}
	
	public static ArrayList<Log> getLogs(Context context) {
		ArrayList<Log> logs = new ArrayList<Log>();
		// There is no ORDER BY, so SQLite decides which 20 rows come back.
		Cursor c = Database.getInstance(context).executeQuery("SELECT * FROM Logs LIMIT 20", null);
		if( c.moveToFirst() )
			do {
				logs.add(new Log(c));
			} while( c.moveToNext() );
		c.close();
		return logs;
	}
}
