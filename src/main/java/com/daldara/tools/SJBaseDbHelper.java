/*
 * SQLite helper that opens sjsdk.db at version 1 and defines no tables or upgrade steps.
 */
package com.daldara.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class SJBaseDbHelper extends SQLiteOpenHelper {
	public static final String DB_NAME="sjsdk.db";
	public static final int VERSION=1;
	
	public SJBaseDbHelper(Context context) {
		super(context, getMyDatabaseName(context), null, VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	// The database file lives in the app's private databases folder
private static String getMyDatabaseName(Context context) {  
	    
	    // getParent gives the databases folder, and the trailing slash lets DB_NAME be appended
	    // directly.
	    String dbPath = context.getDatabasePath(DB_NAME).getParent()+"/";
	    File dbp = new File(dbPath);
	    // The folder is created first so that the full path passed to the superclass points into
	    // an existing directory.
	    if(!dbp.exists()){
	    	dbp.mkdirs();
	    }
	    return dbPath + DB_NAME;  
	}

}
