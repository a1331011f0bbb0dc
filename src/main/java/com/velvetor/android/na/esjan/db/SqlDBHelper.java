/*
 * Defines the single USER_ACTION table and lets SQLiteOpenHelper create it the first time the
 * database is opened. When the version changes, the table is dropped and rebuilt, so stored rows
 * are lost.
 */
package com.velvetor.android.na.esjan.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlDBHelper extends SQLiteOpenHelper {

	/**
	 * SqlHandler builds all its queries and ContentValues from these column-name constants.
	 */
	public static final String DATABASE_TABLE = "USER_ACTION";
	public static final String KEY_ID = "_ID";
	public static final String sBMSISDN 	= "bmsisdn";
	public static final String sAMSISDN 	= "amsisdn";
	public static final String bOUTGOING 	= "outgoing";
	public static final String iACTIONTYPE 	= "actiontype";
	public static final String sMESSAGE 	= "message";

	public static final String RECDATE = "recdate";

	/**
	 * Only _ID and message may be null. The outgoing and actiontype columns default to 1, and
	 * recdate defaults to the database's current timestamp when an insert omits it.
	 */
	private static final String SCRIPT_CREATE_DATABASE =
			"create table " + DATABASE_TABLE + " ("
					+ KEY_ID 		+ " integer primary key autoincrement, "
					+ sBMSISDN 		+ " text not null, "
					+ sAMSISDN 		+ " text not null, "
					+ bOUTGOING 	+ " integer not null default 1,"
					+ iACTIONTYPE 	+ " integer not null default 1,"
					+ sMESSAGE 		+ " text," 
					+ RECDATE 		+ " DATETIME DEFAULT CURRENT_TIMESTAMP" 
					+ " );";

	public SqlDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public SqlDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
		System.out.println("SQL: " + SCRIPT_CREATE_DATABASE);
		_db.execSQL(SCRIPT_CREATE_DATABASE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
		// Upgrades keep no data: the old table is dropped, and onCreate rebuilds it empty.
		_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		onCreate(_db);
	}	

}
