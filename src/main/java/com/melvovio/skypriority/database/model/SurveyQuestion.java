/*
 * Represents survey questions stored in SurveyQuestions, and loads them from an array of question
 * objects on an already positioned JsonReader. Each object is either deleted or written by id. It
 * starts no transaction, so its writes belong to whatever transaction the caller has open, such as
 * Survey.insertSurvey's.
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

public class SurveyQuestion {

	public String id, survey_id, name, sortorder, is_deleted, is_updated;
	public int showmessage;
	
	public SurveyQuestion(Cursor c){
		id = c.getString(c.getColumnIndex("id"));
		survey_id = c.getString(c.getColumnIndex("survey_id"));
		name = c.getString(c.getColumnIndex("name"));
		sortorder = c.getString(c.getColumnIndex("sortorder"));
		is_deleted = c.getString(c.getColumnIndex("is_deleted"));
		is_updated = c.getString(c.getColumnIndex("is_updated"));
		showmessage = c.getInt(c.getColumnIndex("showmessage"));
	}
	
	public static void insertSurveyQuestions(Context context, JsonReader reader) throws IOException {

		// The JSON keys copied directly are the declared fields: id, survey_id, name, sortorder,
		// is_deleted, is_updated and showmessage.
		Field[] fields = SurveyQuestion.class.getDeclaredFields();
		List<String> fieldnames = new ArrayList<String>();
		for(Field field : fields){
			fieldnames.add(field.getName());
		}
		Database db = Database.getInstance(context);

		reader.beginArray();
		while(reader.hasNext()){
			reader.beginObject();

			boolean delete = false;

			ContentValues values = new ContentValues();

			String name;
			
			while(reader.hasNext()){
				name = reader.nextName();

				// showmessage is checked first so it is stored as an integer; nextInt also accepts
				// a quoted number such as "1".
				if(name.equals("showmessage") && reader.peek() != JsonToken.NULL) values.put("showmessage", reader.nextInt());
				else if(fieldnames.contains(name) && reader.peek() != JsonToken.NULL)	values.put(name, reader.nextString());
				else if(name.equals("isdeleted"))									delete = reader.nextString().equals("1");
				else																reader.skipValue();
			}

			// Both branches address the row by the id read from this same object.
			if(delete){
				db.delete("SurveyQuestions", "id = ?", new String[]{(String)values.get("id")});
			}else{
				db.insertOrUpdate("SurveyQuestions", values, "id = ?", new String[]{(String)values.get("id")});
			}

			reader.endObject();
		}
		reader.endArray();
	}
}
