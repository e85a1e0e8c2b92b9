/*
 * Looks up localized strings in the Localizations table for the language that
 * LanguageActivity.getLangString reports, and fills them from a JSON stream. getByName is the
 * single lookup the view helpers use. setText, setHint, setPageTitle and getText apply the stored
 * value, or fall back to an Android resource id when no row exists for that key and language.
 * insertLocalizations writes every entry of the stream's "result" array inside one database
 * transaction.
 */
package com.melvovio.skypriority.database.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.skypriority.LanguageActivity;
import com.melvovio.skypriority.database.Database;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Localization {

	/**
	 * name is the lookup key, value is the displayed text, and langname is the language the row
	 * belongs to.
	 */
	public String	name, value, langname;

	public Localization(Cursor c){
		this.name = c.getString(c.getColumnIndex("name"));
		this.value = c.getString(c.getColumnIndex("value"));
		this.langname = c.getString(c.getColumnIndex("langname"));
	}

	/**
	 * Returns null when the current language has no row for this key; if several rows match, the
	 * first one the cursor yields is used.
	 */
	public static Localization getByName(Context context, String name){
		String langname = LanguageActivity.getLangString(context); 
		Localization loc = null;
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Localizations WHERE name = ? AND langname = ?", new String[]{name, langname});
		if(c.moveToFirst()) loc = new Localization(c);
		c.close();

		return loc;
	}

	/**
	 * Returns rows for every language, not just the current one; an empty table gives an empty
	 * list.
	 */
	public static ArrayList<Localization> getAll(Context context){
		ArrayList<Localization> locs = new ArrayList<Localization>();
		Cursor c = Database.getInstance(context).rawQuery("SELECT * FROM Localizations", null);
		
		if(c.moveToFirst()) do {
			locs.add(new Localization(c));
		} while(c.moveToNext());
		c.close();
		
		return locs;
	}

	/**
	 * Only the top-level "result" member is parsed, as an array of objects; the stream is closed
	 * when this returns or throws.
	 */
	public static void insertLocalizations(Context context, InputStream is) throws IOException {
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

						reader.beginObject();

						ContentValues values = new ContentValues();

						while (reader.hasNext()) {
							name = reader.nextName();
							// JSON nulls are skipped because nextString throws
							// IllegalStateException on a NULL token.
							if(reader.peek() == JsonToken.NULL){
								reader.skipValue();
								continue;
							}

							// The JSON key "keyandroid" becomes the name column that getByName
							// queries.
							if(name.equals("keyandroid"))	values.put("name", reader.nextString());
							else if(name.equals("value"))	values.put("value", reader.nextString());
							else if(name.equals("langname"))values.put("langname", reader.nextString());
							else reader.skipValue();
						}
						// Each entry is keyed on name plus langname, so the same key can exist
						// once per language.
						db.insertOrUpdate("Localizations", values, "name = ? AND langname = ?", new String[]{values.getAsString("name"), values.getAsString("langname")});
						reader.endObject();
					}
					reader.endArray();
				}
			}
			reader.endObject();

			// Marked successful only after the closing brace is read; any parse or IO exception
			// makes endTransaction roll back every row from this stream.
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
			reader.close();
		}
	}
	
	public static void setText(Activity act, int id, String name, int default_id){
		TextView tv = (TextView)act.findViewById(id);
		setText(tv, name, default_id);
	}
	
	public static void setText(View v, int id, String name, int default_id){
		TextView tv = (TextView)v.findViewById(id);
		setText(tv, name, default_id);
	}
	
	/**
	 * A null view (id not found in the layout) is ignored. The stored value is parsed as HTML, so
	 * "<b>Hi</b>" shows bold text, while the fallback resource is shown as is.
	 */
	public static void setText(TextView tv, String name, int default_id){
		if(tv != null){
			Localization loc = getByName(tv.getContext(), name);
			if(loc != null){
				tv.setText(Html.fromHtml(loc.value));
			}else{
				tv.setText(default_id);
			}
		}
	}
	
	public static void setHint(Activity act, int id, String name, int default_id){
		EditText et = (EditText)act.findViewById(id);
		setHint(et, name, default_id);
	}
	
	public static void setHint(View v, int id, String name, int default_id){
		EditText et = (EditText)v.findViewById(id);
		setHint(et, name, default_id);
	}
	
	/**
	 * Unlike setText, the hint is set as plain text without HTML parsing.
	 */
	public static void setHint(EditText et, String name, int default_id){
		if(et != null){
			Localization loc = getByName(et.getContext(), name);
			if(loc != null){
				et.setHint(loc.value);
			}else{
				et.setHint(default_id);
			}
		}
	}
	
	public static void setPageTitle(ActionBarActivity act, String name, int default_id){
		ActionBar ab = act.getSupportActionBar();
		Localization loc = getByName(act, name);
		if(loc != null){
			ab.setTitle(loc.value);
		}else{
			ab.setTitle(default_id);
		}
	}

	/**
	 * Returns the stored value, or the resource string for default_id when the key has no row in
	 * the current language.
	 */
	public static String getText(Context context, String name, int default_id) {
		Localization loc = getByName(context, name);
		return loc != null ? loc.value : context.getString(default_id);
	}
}
