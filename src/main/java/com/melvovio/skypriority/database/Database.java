package com.melvovio.skypriority.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.skypriority.LanguageActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps one read-write connection to a database copied from a bundled asset on first run. onCreate
 * and onUpgrade are empty because the copied file already holds the schema.
 */
public class Database extends SQLiteOpenHelper{
	private static final String DB_NAME = "skypriority.db";
	private static final int DB_VERSION = 1;
	
	private SQLiteDatabase sqlDb;
	private static Database db;
	
	/**
	 * Get the singleton instance of Database
	 * @param context
	 * @return database instance
	 */
	public static synchronized Database getInstance(Context context){
		// Synchronized so two threads on first use cannot build two helpers with two connections.
		if(db == null){
			db = new Database(context);
		}
		return db;
	}
	
	/**
	 * Create a database instance. Checks if database exists,
	 * otherwise creates it and opens/create it.
	 * @param context
	 */
	private Database(Context context){
		// The full path is passed as the name, so the helper opens the same file that the copy
		// step writes.
		super(context, context.getDatabasePath(DB_NAME).getPath(), null, DB_VERSION);
		
		try {
			createDataBase(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Make sure the database gets created
		this.getWritableDatabase();
		// This second read-write handle is the one used by every query and write below, not the
		// helper's own connection. One opened after the first copy is closed before it is replaced.
		if (sqlDb != null) sqlDb.close();
		sqlDb = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), 
				null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	public void createDataBase(Context context) throws IOException{
		boolean dbExist = databaseExists(context);
		 
		if(!dbExist){
			// Creates an empty database file, and its directory, at the path, so the asset copy
			// below has a file to write over.
			this.getReadableDatabase();
			
			try {
				copyDataBase(context);
				sqlDb = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), 
						null, SQLiteDatabase.OPEN_READWRITE);
			} catch (IOException e) {		
				throw new Error("Error copying database");
			}
		}
 
	}	
	
	/**
	 * Probes by opening read-only. An open failure counts as "no database yet", and a successful
	 * handle is closed at once.
	 */
	public static boolean databaseExists(Context context) {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = context.getDatabasePath(DB_NAME).getPath();
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // database doesn't exist yet.
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }
	
	/**
	 * Overwrites the file at DB_NAME with the asset named by LanguageActivity.getDatabaseName.
	 * This only runs when no database exists, so the asset is picked once.
	 */
	private void copyDataBase(Context context) throws IOException{
		//Open your local db as the input stream
    	InputStream myInput = context.getAssets().open(LanguageActivity.getDatabaseName(context));
    	 
    	// Path to the just created empty db
    	String outFileName = context.getDatabasePath(DB_NAME).getPath();
 
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, which ends the loop.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * All transactions run on the one shared sqlDb. Callers mark success before endTransaction,
	 * which sits in a finally block; otherwise every change rolls back.
	 */
	public void beginTransaction(){
		sqlDb.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		sqlDb.setTransactionSuccessful();
	}
	
	public void endTransaction(){
		sqlDb.endTransaction();
	}
	
	/**
	 * Updates first and inserts only when no row matched. The conditions must pick the row the
	 * values describe, or each call adds a new row.
	 */
	public void insertOrUpdate(String table, ContentValues values, String conditions, String[] conditionparams){
		int i = sqlDb.update(table, values, conditions, conditionparams);
    	if(i == 0)
    		sqlDb.insert(table, null, values);
	}
	
	public Cursor rawQuery(String query, String[] params){
		return sqlDb.rawQuery(query, params);
	}
	
	public void delete(String table, String condition, String[] conditionparams){
		sqlDb.delete(table, condition, conditionparams);
	}
	
	public long insert(String table, ContentValues values){
		return sqlDb.insert(table, null, values);
	}
	
	public void update(String table, ContentValues values, String conditions, String[] conditionparams){
		sqlDb.update(table, values, conditions, conditionparams);
	}
}
