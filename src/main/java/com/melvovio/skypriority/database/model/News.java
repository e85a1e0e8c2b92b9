/*
 * Keeps news items in the News table and syncs them from a JSON "result" array inside a single
 * transaction, writing each entry by id through insertOrUpdate. getAll lists only rows whose
 * stored isdeleted is '0', newest day first. getById reads one row regardless of that flag.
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

public class News {

	public boolean isdeleted;
	public String id, title, text, date, picture;

	public News(Cursor c){
		this.id = c.getString(c.getColumnIndex("id"));
		this.title = c.getString(c.getColumnIndex("title"));
		this.text = c.getString(c.getColumnIndex("text"));
		this.date = c.getString(c.getColumnIndex("date"));
		this.picture = c.getString(c.getColumnIndex("picture"));
		// The flag is true only when the stored value is 1.
		this.isdeleted = c.getInt(c.getColumnIndex("isdeleted")) == 1;
	}

	public static News getById(Context context, String id) {
		News news = null;
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM News WHERE id = ?", new String[]{id});
		if(c.moveToFirst()) news = new News(c);
		c.close();

		return news;
	}

	public static ArrayList<News> getAll(Context context) {
		ArrayList<News> news = new ArrayList<News>();
		// Rows whose isdeleted is NULL are excluded as well as flagged ones. DATE(date) drops the
		// time, so the query gives no order among items from the same day.
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM News WHERE isdeleted == '0' ORDER BY DATE(date) DESC", null);
		if(c.moveToFirst()) do {
			news.add(new News(c));
		} while(c.moveToNext());
		c.close();

		return news;
	}

	public static void insertNews(Context context, InputStream is) throws IOException {
		// isdeleted is itself a declared field, so a non-null isdeleted is stored as a column
		// value by the first branch below. The flag then takes effect through getAll's filter.
		Field[] fields = News.class.getDeclaredFields();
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
						// Null array entries are skipped.
						if(reader.peek() == JsonToken.NULL){
							reader.skipValue();
						}else{
							reader.beginObject();

							boolean delete = false;

							ContentValues values = new ContentValues();

							while (reader.hasNext()) {
								name = reader.nextName();

								// Other declared fields with non-null values are copied as
								// strings; unknown keys are skipped.
								if(fieldnames.contains(name) && reader.peek() != JsonToken.NULL)	values.put(name, reader.nextString());
								else if(name.equals("isdeleted"))									delete = reader.nextString().equals("1");
								else																reader.skipValue();
							}

							// The row is addressed by the id read from this same object.
							if(delete){
								db.delete("News", "id = ?", new String[]{(String)values.get("id")});
							}else{
								db.insertOrUpdate("News", values, "id = ?", new String[]{(String)values.get("id")});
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
}
