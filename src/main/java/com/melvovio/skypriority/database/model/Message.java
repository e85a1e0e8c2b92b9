/*
 * Stores user messages in the Messages table, reads them back, and tracks their read state.
 * insertMessages syncs from a JSON "result" array inside one transaction. Entries flagged
 * isdeleted "1" remove the matching row, and the others are passed to insertOrUpdate keyed by id.
 * logout clears the table.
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

public class Message {

	public String id, user_id, title, text, date;
	public boolean isRead;

	public Message(Cursor c){
		this.id = c.getString(c.getColumnIndex("id"));
		this.user_id = c.getString(c.getColumnIndex("user_id"));
		this.title = c.getString(c.getColumnIndex("title"));
		this.text = c.getString(c.getColumnIndex("text"));
		this.date = c.getString(c.getColumnIndex("date"));
		// Only a stored 1 counts as read; any other stored number reads as unread.
		this.isRead = c.getInt(c.getColumnIndex("isRead")) == 1;
	}

	/**
	 * Updates both this object and the row with the same id.
	 */
	public void setRead(Context context, boolean isRead){
		this.isRead = isRead;
		ContentValues values = new ContentValues();
		values.put("isRead", isRead ? 1 : 0);
		Database.getInstance(context).update("Messages", values, "id = ?", new String[]{id});
	}

	public static int getUnreadCount(Context context) {
		// A NULL isRead counts as unread; the count is taken from the cursor's row count.
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Messages WHERE isRead IS NULL OR isRead != '1'", new String[]{});
		int count = c.getCount();
		c.close();
		return count;
	}

	public static Message getById(Context context, String id) {
		Message message = null;
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Messages WHERE id = ?", new String[]{id});
		if(c.moveToFirst()) message = new Message(c);
		c.close();
		return message;
	}

	public static ArrayList<Message> getMessages(Context context) {
		ArrayList<Message> messages = new ArrayList<Message>();
		// Sorted newest first by DATETIME(date); values SQLite cannot parse become NULL and sort
		// after all others in DESC order.
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Messages ORDER BY DATETIME(date) DESC", null);
		if(c.moveToFirst()) do {
			messages.add(new Message(c));
		} while(c.moveToNext());
		c.close();

		return messages;
	}

	public static void insertMessages(Context context, InputStream is) throws IOException{
		// The declared field names form the list of JSON keys copied straight into columns: id,
		// user_id, title, text, date and isRead.
		Field[] fields = Message.class.getDeclaredFields();
		List<String> fieldnames = new ArrayList<String>();
		for(Field field : fields){
			fieldnames.add(field.getName());
		}

		JsonReader reader = new JsonReader(new InputStreamReader(is));
		Database db = Database.getInstance(context);
		db.beginTransaction();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("result")) {
					reader.beginArray();
					while (reader.hasNext()) {
						// Null entries in the array are skipped rather than read as objects.
						if(reader.peek() == JsonToken.NULL){
							reader.skipValue();
						}else{
							reader.beginObject();

							boolean delete = false;

							ContentValues values = new ContentValues();

							while (reader.hasNext()) {
								name = reader.nextName();

								// Listed keys with non-null values are stored as strings. A JSON
								// isdeleted of "1" marks the entry for removal, so
								// {"id":"7","isdeleted":"1"} deletes message 7 instead of storing
								// it.
								if(fieldnames.contains(name) && reader.peek() != JsonToken.NULL)	values.put(name, reader.nextString());
								else if(name.equals("isdeleted"))									delete = reader.nextString().equals("1");
								else																reader.skipValue();
							}

							if(delete){
								db.delete("Messages", "id = ?", new String[]{(String)values.get("id")});
							}else{
								db.insertOrUpdate("Messages", values, "id = ?", new String[]{(String)values.get("id")});
							}

							reader.endObject();
						}
					}
					reader.endArray();
				}
			}
			reader.endObject();

			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
			reader.close();
		}
	}

	/**
	 * Removes every message row, whatever its user_id.
	 */
	public static void logout(Context context){
		Database.getInstance(context).delete("Messages", null, null);
	}
}
