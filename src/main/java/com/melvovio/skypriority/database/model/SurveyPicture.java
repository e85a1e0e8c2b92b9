/*
 * Manages survey photos: files under the app's internal files directory, with their paths recorded
 * in SurveyPictures. createNewFile only chooses a path and creates the folder. save records a
 * path, addToQueue links a picture to a queue item, and delete removes both the file and the row.
 */
package com.melvovio.skypriority.database.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.skypriority.database.Database;

import java.io.File;
import java.util.ArrayList;

public class SurveyPicture {

	public String id, survey_id, filepath;
	public long surveyqueueitem_id;

	public SurveyPicture(Cursor c){
		id = c.getString(c.getColumnIndex("id"));
		survey_id = c.getString(c.getColumnIndex("survey_id"));
		filepath = c.getString(c.getColumnIndex("filepath"));
		surveyqueueitem_id = c.getLong(c.getColumnIndex("surveyqueueitem_id"));
	}
	
	/**
	 * The file is removed first if present, and its delete result is ignored before the row goes.
	 */
	public void delete(Context context){
		File file = new File(filepath);
		if(file.exists()) file.delete();
		Database.getInstance(context).delete("SurveyPictures", "id = ?", new String[]{id});
	}
	
	/**
	 * Only the stored row is changed; this object's surveyqueueitem_id field keeps its old value.
	 */
	public void addToQueue(Context context, long surveyqueueitem_id){
		ContentValues values = new ContentValues();
		values.put("surveyqueueitem_id", surveyqueueitem_id);
		Database.getInstance(context).update("SurveyPictures", values, "id = ?", new String[]{id});
	}

	public static ArrayList<SurveyPicture> getBySurveyid(Context context, String survey_id) {
		ArrayList<SurveyPicture> pics = new ArrayList<SurveyPicture>();
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM SurveyPictures WHERE survey_id = ?", new String[]{survey_id});
		if(c.moveToFirst()) {
			do {
				pics.add(new SurveyPicture(c));
			} while(c.moveToNext());
		}
		c.close();

		return pics;
	}

	public static ArrayList<SurveyPicture> getBySurveyQueueItemid(Context context, long surveyqueueitem_id) {
		ArrayList<SurveyPicture> pics = new ArrayList<SurveyPicture>();
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM SurveyPictures WHERE surveyqueueitem_id = ?", new String[]{String.valueOf(surveyqueueitem_id)});
		if(c.moveToFirst()) {
			do {
				pics.add(new SurveyPicture(c));
			} while(c.moveToNext());
		}
		c.close();

		return pics;
	}

	public static File createNewFile(Context context, String survey_id){
		// MAX(id) is taken only over this survey's rows, so ids 4 and 9 give next 10 and
		// "picture10.jpg". An aggregate always returns one row, so moveToFirst succeeds even with
		// no pictures, when next is NULL.
		Cursor c = Database.getInstance(context).rawQuery("SELECT MAX(id) + 1 AS next FROM SurveyPictures WHERE survey_id = ?", new String[]{survey_id});
		long index = 1;

		if(c.moveToFirst()) index = c.getLong(c.getColumnIndex("next"));
		c.close();

		String imageFileName = "picture"+index+".jpg";

		// Each survey gets its own folder named after survey_id, for example
		// <filesDir>/12/picture10.jpg; the mkdirs result is not checked.
		File folder = new File(context.getFilesDir().getAbsolutePath() + "/" + survey_id);
		if(!folder.exists()) folder.mkdirs();
		
		return new File(folder, imageFileName);
	}

	/**
	 * The picture row is inserted here, not by createNewFile.
	 */
	public static void save(Context context, String survey_id, String filepath) {
		ContentValues values = new ContentValues();
		values.put("survey_id", survey_id);
		values.put("filepath", filepath);
		Database.getInstance(context).insert("SurveyPictures", values);
	}
}
