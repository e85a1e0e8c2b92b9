/*
 * Holds a survey and its questions. The survey row comes from Surveys, and the questions are
 * loaded from SurveyQuestions by survey id when the object is built. The two insertSurvey
 * overloads parse survey JSON. Nested "surveyquestions" arrays go to
 * SurveyQuestion.insertSurveyQuestions as they are reached, so question rows are written before
 * their survey row. The stream overload reads one survey object under "result" in its own
 * transaction. The reader overload reads an array of surveys and leaves the transaction and
 * closing to its caller.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.JsonReader;

import com.melvovio.skypriority.database.Database;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Survey {

	public ArrayList<SurveyQuestion> questions;
	public String id, touchpointtype_id, name;

	/**
	 * Builds the object with a second query for its questions; with no ORDER BY, they come back in
	 * whatever order the database returns.
	 */
	public Survey(Context context, Cursor c){
		this.questions = new ArrayList<SurveyQuestion>();

		this.id = c.getString(c.getColumnIndex("id"));
		this.touchpointtype_id = c.getString(c.getColumnIndex("touchpointtype_id"));
		this.name = c.getString(c.getColumnIndex("name"));

		Cursor cq = Database.getInstance(context).rawQuery("SELECT * FROM SurveyQuestions WHERE survey_id = ?", new String[]{this.id});
		if(cq.moveToFirst()) do {
			this.questions.add(new SurveyQuestion(cq));
		} while(cq.moveToNext());
		cq.close();
	}

	/**
	 * Returns the first survey for this touchpoint type, or null when there is none.
	 */
	public static Survey getByTouchpointtypeId(Context context, String touchpointtype_id) {
		Survey survey = null;
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Surveys WHERE touchpointtype_id = ?", new String[]{touchpointtype_id});
		if(c.moveToFirst()) {
			survey = new Survey(context, c);
		}
		c.close();

		return survey;
	}

	public static void insertSurvey(Context context, InputStream json) throws IOException {

		JsonReader reader = new JsonReader(new InputStreamReader(json));
		// Lenient mode lets the reader accept non-strict JSON such as unquoted names or
		// single-quoted strings.
		reader.setLenient(true);
		Database db = Database.getInstance(context);
		db.beginTransaction();
		try {

			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("result")) {
					reader.beginObject();

					ContentValues values = new ContentValues();

					while (reader.hasNext()) {
						name = reader.nextName();

						// Questions are parsed and written at this point in the stream, inside the
						// same transaction as the survey.
						if(name.equals("surveyquestions")) 	SurveyQuestion.insertSurveyQuestions(context, reader);
						else if(name.equals("id")) 			values.put("id", 					reader.nextString());
						else if(name.equals("touchpointtype_id")) values.put("touchpointtype_id", reader.nextString());
						else if(name.equals("name")) 		values.put("name", 					reader.nextString());
						else 								reader.skipValue();
					}

					db.insertOrUpdate("Surveys", values, "id = ?", new String[]{(String)values.get("id")});

					reader.endObject();
				}else reader.skipValue();
			}
			reader.endObject();
			db.setTransactionSuccessful();

		}finally{
			db.endTransaction();
			reader.close();
		}
	}

	/**
	 * Expects the reader to be positioned before an array of survey objects. It starts no
	 * transaction and does not close the reader.
	 */
	public static void insertSurvey(Context context, JsonReader reader) throws IOException {

		Database db = Database.getInstance(context);
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();

			ContentValues values = new ContentValues();

			while (reader.hasNext()) {
				String name = reader.nextName();

				if(name.equals("surveyquestions")) 	SurveyQuestion.insertSurveyQuestions(context, reader);
				else if(name.equals("id")) 			values.put("id", 					reader.nextString());
				else if(name.equals("touchpointtype_id")) values.put("touchpointtype_id", reader.nextString());
				else if(name.equals("name")) 		values.put("name", 					reader.nextString());
				else 								reader.skipValue();
			}

			db.insertOrUpdate("Surveys", values, "id = ?", new String[]{(String)values.get("id")});
			reader.endObject();
		}
		reader.endArray();
	}
}
