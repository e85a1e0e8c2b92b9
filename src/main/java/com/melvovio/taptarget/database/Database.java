/*
 * Owns the app's single SQLite database file and the helpers that the model classes use to read
 * and write it. getInstance creates one shared Database. Its constructor first lets
 * SQLiteOpenHelper create or upgrade the schema, then open() keeps a separate raw handle in sqlDb,
 * and every insert, update, delete and query goes through that handle. A bundle id string is kept
 * beside the database in shared preferences, not in a table.
 */
package com.melvovio.taptarget.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {

	private static final String DB_NAME = "taptarget.db";
	
	/**
	 * The shared instance is created lazily by getInstance. Later calls ignore the context they
	 * pass.
	 */
	private static Database db;
	
	public static Database getInstance(Context context) {
		if( db == null )
			db = new Database(context);
		return db;
	}
	
	private Context context;
	
	private SQLiteDatabase sqlDb;

	private Database(Context context) {
		// Version 2: a file created at version 1 goes through onUpgrade, and a new file goes
		// through onCreate.
		super(context, context.getDatabasePath(DB_NAME).getPath(), null, 2);
		this.context = context.getApplicationContext();
		// Called so that the helper runs onCreate or onUpgrade now. The tables must exist before
		// open() opens its own handle on the same file.
		getWritableDatabase();
		open();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS Logs (id INTEGER PRIMARY KEY, parameters TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS FailedRequests (id INTEGER PRIMARY KEY, url TEXT, type TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS Parameters (id INTEGER PRIMARY KEY, key TEXT, value TEXT, failedrequest_id INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS TapFences (id INTEGER PRIMARY KEY, geofencetypeid INTEGER, name TEXT, lat TEXT, lon TEXT, radius INTEGER, address TEXT, userid TEXT, bundleid TEXT, tapconnectboxid INTEGER, redirectURL TEXT, ibeacon_uuid TEXT, ibeacon_major TEXT, ibeacon_minor TEXT, ibeacon_radius TEXT, ibeacon_background TEXT, email TEXT, distance INTEGER, isactive TEXT DEFAULT '0')");
		// Fresh installs get the timestamp column here, so their TapFences layout matches a
		// version 1 file after onUpgrade.
		db.execSQL("ALTER TABLE TapFences ADD COLUMN timestamp INTEGER");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds the same column that onCreate adds, so an upgraded database matches a fresh one.
		if( newVersion == 2 )
			db.execSQL("ALTER TABLE TapFences ADD COLUMN timestamp INTEGER");
	}
	
	public void open() {
		if(sqlDb == null)
			sqlDb = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	
	public long insert(String tableName, ContentValues cv) {
		return sqlDb.insert(tableName, null, cv);
	}
	
	public int update(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
		return sqlDb.update(tableName, cv, whereClause, whereArgs);
	}
	
	/**
	 * Tries the update first and inserts only when no row matched. For example, saving a TapFence
	 * whose id is already stored changes that row, while a new id adds a row.
	 */
	public void insertOrUpdate(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
		int count = update(tableName, cv, whereClause, whereArgs);
		if( count == 0 )
			insert(tableName, cv);
	}
	
	public void delete(String tableName, String whereClause, String[] whereArgs) {
		sqlDb.delete(tableName, whereClause, whereArgs);
	}
	
	public Cursor executeQuery(String query, String[] parameters) {
		return sqlDb.rawQuery(query, parameters);
	}
	
	public void saveBundle(String taptargetbundleid) {
		// commit() writes synchronously. The preferences file name comes from the class's
		// toString, so renaming or moving the class would point at a different file.
		context.getSharedPreferences(Database.class.toString(), Context.MODE_PRIVATE).edit().putString("bundle", taptargetbundleid).commit();
	}
	
	public String getBundle() {
		return context.getSharedPreferences(Database.class.toString(), Context.MODE_PRIVATE).getString("bundle", null);
	}
	
	/**
	 * Clears queued logs, failed requests and their parameters but keeps the TapFences rows. The
	 * tables themselves stay; only their rows are removed.
	 */
	public void drop() {
		sqlDb.delete("Logs", null, null);
		sqlDb.delete("FailedRequests", null, null);
		sqlDb.delete("Parameters", null, null);
	}
}
