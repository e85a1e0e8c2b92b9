/*
 * Stores free-text notes attached to a survey in SurveyNotes. The static save creates a note and
 * getAll lists a survey's notes. The instance methods rewrite or remove an existing note by its
 * id.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.skypriority.database.Database;

import java.util.ArrayList;

public class SurveyNote {

	public String id, survey_id, text;

	public SurveyNote(Cursor c){
		id = c.getString(c.getColumnIndex("id"));
		survey_id = c.getString(c.getColumnIndex("survey_id"));
		text = c.getString(c.getColumnIndex("text"));
	}

	/**
	 * Writes only the text column, keyed by this note's id; survey_id is not part of the written
	 * values.
	 */
	public void save(Context context){
		ContentValues values = new ContentValues();
		values.put("text", text);
		Database.getInstance(context).insertOrUpdate("SurveyNotes", values, "id  = ?", new String[]{id});
	}

	public void delete(Context context){
		Database.getInstance(context).delete("SurveyNotes", "id  = ?", new String[]{id});
	}

	/**
	 * No id is supplied here, so the new row's id comes from the database.
	 */
	public static void save(Context context, String survey_id, String text) {
		ContentValues values = new ContentValues();
		values.put("survey_id", survey_id);
		values.put("text", text);
		Database.getInstance(context).insert("SurveyNotes", values);
	}

	public static SurveyNote getById(Context context, String id) {
		SurveyNote note = null;
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM SurveyNotes WHERE id = ?", new String[]{id});
		if(c.moveToFirst()) note = new SurveyNote(c);
		c.close();

		return note;
	}

	/**
	 * Returns an empty list when the survey has no notes.
	 */
	public static ArrayList<SurveyNote> getAll(Context context, String survey_id) {
		ArrayList<SurveyNote> notes = new ArrayList<SurveyNote>();
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM SurveyNotes WHERE survey_id = ?", new String[]{survey_id});

		if(c.moveToFirst()) {
			do {
				notes.add(new SurveyNote(c));
			} while(c.moveToNext());
		}
		c.close();

		return notes;
	}
}
