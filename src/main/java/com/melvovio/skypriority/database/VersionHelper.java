/*
 * Holds the SQL for the version 1 schema as an ordered list of CREATE TABLE statements and runs
 * them on a given SQLiteDatabase one at a time. Every statement uses IF NOT EXISTS. Running the
 * list on a database that already has some of these tables leaves those tables and their data
 * untouched and only adds the missing ones.
 */
package com.melvovio.skypriority.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class VersionHelper {

	/**
	 * Filled once, when the class loads, by an instance initializer on an anonymous ArrayList
	 * subclass. The serialVersionUID is there because ArrayList is Serializable, and the subclass
	 * would otherwise get a generated one.
	 */
	private static ArrayList<String> version1 = new ArrayList<String>(){
		private static final long serialVersionUID = -3421752635319874051L;

		{
			add("CREATE TABLE IF NOT EXISTS Users (userid TEXT, name TEXT, apitoken TEXT, login TEXT, password TEXT);");
			
			add("CREATE TABLE IF NOT EXISTS Airports (id INTEGER PRIMARY KEY, name TEXT, code TEXT, city TEXT, lat REAL, lon REAL, number TEXT, street TEXT, zip TEXT, country TEXT, picture_url TEXT, timestampupdated TEXT);");
			// Airlines has no primary key, so the same airline id can be stored once per airport.
			// Airline tells rows apart by the id and airport_id pair.
			add("CREATE TABLE IF NOT EXISTS Airlines (id INTEGER, airport_id TEXT, name TEXT, code TEXT, picture_url TEXT);");
			
			add("CREATE TABLE IF NOT EXISTS Touchpoints (id INTEGER PRIMARY KEY, touchpointtype_id TEXT, airport_id TEXT, airline_id TEXT, name TEXT, enabled INTEGER, isarrival INTEGER, isdeparture INTEGER, istransfer INTEGER, issubmit INTEGER DEFAULT 0);");
			add("CREATE TABLE IF NOT EXISTS TouchpointTypes (id INTEGER PRIMARY KEY, name TEXT, icon TEXT, allow_picture INTEGER, sortorder INTEGER);");
			
			add("CREATE TABLE IF NOT EXISTS Surveys (id INTEGER PRIMARY KEY, touchpointtype_id TEXT, name TEXT);");
			add("CREATE TABLE IF NOT EXISTS SurveyQuestions (id INTEGER PRIMARY KEY, survey_id TEXT, name TEXT, sortorder TEXT, is_deleted TEXT, is_updated TEXT, showmessage TEXT);");
			add("CREATE TABLE IF NOT EXISTS SurveyPictures (id INTEGER PRIMARY KEY, survey_id TEXT, filepath TEXT, surveyqueueitem_id INTEGER);");
			add("CREATE TABLE IF NOT EXISTS SurveyNotes (id INTEGER PRIMARY KEY, survey_id TEXT, text TEXT);");
			
			add("CREATE TABLE IF NOT EXISTS SurveySubmissions (id INTEGER PRIMARY KEY, touchpointid TEXT, date INTEGER, arrivalairlineid TEXT, departureairlineid TEXT);");
			
			add("CREATE TABLE IF NOT EXISTS News (id INTEGER PRIMARY KEY, title TEXT, text TEXT, date TEXT, picture TEXT, isdeleted INTEGER);");
			
			add("CREATE TABLE IF NOT EXISTS Messages (id INTEGER PRIMARY KEY, title TEXT, text TEXT, date TEXT, user_id TEXT, isRead INTEGER);");
			
			add("CREATE TABLE IF NOT EXISTS Faqs (id INTEGER PRIMARY KEY, title TEXT, text TEXT, sortorder INTEGER);");
			
			add("CREATE TABLE IF NOT EXISTS Leaderboard (id INTEGER PRIMARY KEY, mysurveycount INTEGER, totalsurveycount INTEGER);"); 
			
			add("CREATE TABLE IF NOT EXISTS Localizations (name TEXT, value TEXT, langname TEXT);");
			
			add("CREATE TABLE IF NOT EXISTS SurveyQueueItems (id INTEGER PRIMARY KEY, surveyid TEXT, touchpointid TEXT, locationenabled TEXT, timestampcreated TEXT, arrivalairlineid TEXT, departureairlineid TEXT, lat TEXT, lon TEXT, ip TEXT, questionanswers TEXT, textnotes TEXT);");
		}
	};
	
	/**
	 * Create version 1 tables on a SQLiteDatabase
	 * @param db
	 */
	public static void createVersion1(SQLiteDatabase db){
		// Each statement runs on its own. One that throws is printed and skipped, so later tables
		// are still created after an earlier one fails.
		for(String query : version1){
			try {
				db.execSQL(query);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
