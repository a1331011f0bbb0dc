/*
 * Stores and reads ActionItem records in the USER_ACTION table through one SqlDBHelper and one
 * shared SQLiteDatabase field. The constructor opens a writable database. Every later method
 * closes that handle if it is open, reopens it and does its work, and all of them except
 * selectQuery close it again in a finally block. The read methods turn each cursor row back into
 * an ActionItem, passing actiontype to setType as a number and reading recdate as epoch
 * milliseconds into a Timestamp. Errors are caught and printed, so callers get null, -1 or a
 * partly filled list instead of an exception.
 */
package com.velvetor.android.na.esjan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class SqlHandler {

	public static final String DATABASE_NAME = "AMI_DATABASE";
	public static final int DATABASE_VERSION = 1;

	SqlDBHelper dbHelper;
	/**
	 * Every method reassigns this handle, and the next call closes the handle that selectQuery
	 * leaves open.
	 */
	SQLiteDatabase sqlDatabase;
	Context context;

	public SqlHandler(Context ctx) {
		this.context = ctx;
		dbHelper = new SqlDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		sqlDatabase = dbHelper.getWritableDatabase();
	}

	/**
	 * Runs a statement that returns no rows. Failures are printed and swallowed, so the caller
	 * cannot tell success from failure.
	 */
	public void executeQuery(String query) {
		try {
			if(sqlDatabase.isOpen()) {
				sqlDatabase.close();
			}
			sqlDatabase = dbHelper.getWritableDatabase();
			sqlDatabase.execSQL(query);
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		} finally {
			sqlDatabase.close();
		}
	}

	// The database stays open so the returned cursor can still be read
	public Cursor selectQuery(String query) {
		// Returns null if reopening the database or the query throws; otherwise the caller
		// receives a live cursor and is responsible for closing it.
		Cursor cursor = null;
		try {

			if(sqlDatabase.isOpen()) {
				sqlDatabase.close();
			}
			sqlDatabase = dbHelper.getWritableDatabase();

			cursor = sqlDatabase.rawQuery(query, null);
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		}
		return cursor;
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, narrowed to int, or -1 on failure.
	 */
	public int insertAction(ActionItem action) {
		int rc = 0;
		ContentValues cv = new ContentValues();
		try {
			if(sqlDatabase.isOpen()) {
				sqlDatabase.close();
			}
			sqlDatabase = dbHelper.getWritableDatabase();
			cv.put(SqlDBHelper.sAMSISDN, action.getAMsisdn());
			cv.put(SqlDBHelper.sBMSISDN, action.getBMsisdn());
			cv.put(SqlDBHelper.bOUTGOING, action.isOutgoing());
			// Only SMS actions carry text; for every other type the message column stays null.
			if(action.getType() == ActionItem.TYPE.SMS) {
				cv.put(SqlDBHelper.sMESSAGE, action.getTxtMsg());
			}
			// The type is stored as its enum ordinal, so reordering the TYPE constants would
			// change the meaning of rows already stored.
			cv.put(SqlDBHelper.iACTIONTYPE, action.getType().ordinal());
			// Sets recdate explicitly as epoch milliseconds, overriding the column default. The
			// read methods rely on this when they call getLong on recdate to build a Timestamp.
			cv.put(SqlDBHelper.RECDATE, System.currentTimeMillis());
			rc = (int) sqlDatabase.insert(SqlDBHelper.DATABASE_TABLE, null, cv);
		} catch (Exception e) {
			// an insert failure returns -1, as insert itself does
			rc = -1;
		} finally {
			sqlDatabase.close();
		}
		return rc;
	}
	
	/**
	 * Looks up one row by primary key, with id bound as a selection argument. Returns null when no
	 * row matches or when an error occurs.
	 */
	public ActionItem getActionItemById(String id) {
		
		Cursor c = null;
		ActionItem action = null;
		try {
			if(sqlDatabase.isOpen()) {
				sqlDatabase.close();
			}
			String[] qRecentItems = new String[] 	{SqlDBHelper.KEY_ID, SqlDBHelper.sAMSISDN, SqlDBHelper.sBMSISDN, SqlDBHelper.bOUTGOING, 
					SqlDBHelper.iACTIONTYPE, SqlDBHelper.sMESSAGE, SqlDBHelper.RECDATE};
			sqlDatabase = dbHelper.getReadableDatabase();
			
			c = sqlDatabase.query(SqlDBHelper.DATABASE_TABLE, qRecentItems, SqlDBHelper.KEY_ID + "=?", new String[]{id}, null, null, null);
			if (c != null) {
				// KEY_ID is the primary key, so at most one row can match; if more than one did,
				// the loop would keep the last.
				while (c.moveToNext()) {
					action = new ActionItem("" + c.getInt(c.getColumnIndex(SqlDBHelper.KEY_ID)), c.getString(c.getColumnIndex(SqlDBHelper.sBMSISDN)));
					action.setAMsisdn(c.getString(c.getColumnIndex(SqlDBHelper.sAMSISDN)));

					action.setType(c.getInt(c.getColumnIndex(SqlDBHelper.iACTIONTYPE)));
					action.setOutgoing(c.getInt(c.getColumnIndex(SqlDBHelper.bOUTGOING)));
					if(action.getType() == ActionItem.TYPE.SMS) {
						action.setTxtMsg(c.getString(c.getColumnIndex(SqlDBHelper.sMESSAGE)));
					}
					long rc = c.getLong(c.getColumnIndexOrThrow(SqlDBHelper.RECDATE));
					Timestamp tstamp = new Timestamp(rc);

					action.setTimestamp(tstamp);
				}
			} 
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		} finally {
			if (c != null) {
				c.close();
			}
			sqlDatabase.close();
		}
		
		return action;
	}
	
	/**
	 * Returns one item per bmsisdn value, ordered by recdate ascending, or descending when
	 * insertDateDesc is true. Returns null if a failure happens before the query, an empty list
	 * for an empty table, and only the items read so far if a row fails.
	 */
	public List<ActionItem> getRecentActionItems(boolean insertDateDesc) {
		Cursor c = null;
		List<ActionItem> myRecentItems =  null;
		try {
			if(sqlDatabase.isOpen()) {
				sqlDatabase.close();
			}
			String[] qRecentItems = new String[] 	{SqlDBHelper.KEY_ID, SqlDBHelper.sAMSISDN, SqlDBHelper.sBMSISDN, SqlDBHelper.bOUTGOING, 
					SqlDBHelper.iACTIONTYPE, SqlDBHelper.sMESSAGE, SqlDBHelper.RECDATE};
			sqlDatabase = dbHelper.getReadableDatabase();
			
			String orderCriteria = SqlDBHelper.RECDATE;
			if(insertDateDesc) {
				orderCriteria += " desc";
			}
			// Grouping by bmsisdn collapses all rows with the same value into one; this query does
			// not choose which of those rows supplies the other columns.
			c = sqlDatabase.query(SqlDBHelper.DATABASE_TABLE, qRecentItems, null, null, SqlDBHelper.sBMSISDN, null, orderCriteria);
			if (c != null) {
				myRecentItems = new ArrayList<ActionItem>(); 
				while (c.moveToNext()) {
					ActionItem action = new ActionItem("" + c.getInt(c.getColumnIndex(SqlDBHelper.KEY_ID)), c.getString(c.getColumnIndex(SqlDBHelper.sBMSISDN)));
					action.setAMsisdn(c.getString(c.getColumnIndex(SqlDBHelper.sAMSISDN)));

					action.setType(c.getInt(c.getColumnIndex(SqlDBHelper.iACTIONTYPE)));
					action.setOutgoing(c.getInt(c.getColumnIndex(SqlDBHelper.bOUTGOING)));
					if(action.getType() == ActionItem.TYPE.SMS) {
						action.setTxtMsg(c.getString(c.getColumnIndex(SqlDBHelper.sMESSAGE)));
					}
					long rc = c.getLong(c.getColumnIndexOrThrow(SqlDBHelper.RECDATE));
					Timestamp tstamp = new Timestamp(rc);

					action.setTimestamp(tstamp);
					myRecentItems.add(action);
				}
			} 
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		} finally {
			if (c != null) {
				c.close();
			}
			sqlDatabase.close();
		}
		return myRecentItems;
	}
	
	/**
	 * Uses the same row mapping and the same null or partial-list results as getRecentActionItems.
	 * It differs by keeping only rows whose bmsisdn equals the bound argument and by returning
	 * every one of them rather than one per group.
	 */
	public List<ActionItem> getRecentActionItemsForUser(String bMsisdn, boolean insertionDateDesc) {
		Cursor c = null;
		List<ActionItem> myRecentItems =  null;
		try {
			if(sqlDatabase.isOpen()) {
				sqlDatabase.close();
			}
			String[] qRecentItems = new String[] 	{SqlDBHelper.KEY_ID, SqlDBHelper.sAMSISDN, SqlDBHelper.sBMSISDN, SqlDBHelper.bOUTGOING, 
					SqlDBHelper.iACTIONTYPE, SqlDBHelper.sMESSAGE, SqlDBHelper.RECDATE};
			sqlDatabase = dbHelper.getReadableDatabase();
			
			String orderCriteria = SqlDBHelper.RECDATE;
			if(insertionDateDesc) {
				orderCriteria += " desc";
			}
			c = sqlDatabase.query(SqlDBHelper.DATABASE_TABLE, qRecentItems, SqlDBHelper.sBMSISDN+"=?", new String[]{bMsisdn}, null, null, orderCriteria);
			if (c != null) {
				myRecentItems = new ArrayList<ActionItem>(); 
				while (c.moveToNext()) {
					ActionItem action = new ActionItem("" + c.getInt(c.getColumnIndex(SqlDBHelper.KEY_ID)), c.getString(c.getColumnIndex(SqlDBHelper.sBMSISDN)));
					action.setAMsisdn(c.getString(c.getColumnIndex(SqlDBHelper.sAMSISDN)));

					action.setType(c.getInt(c.getColumnIndex(SqlDBHelper.iACTIONTYPE)));
					action.setOutgoing(c.getInt(c.getColumnIndex(SqlDBHelper.bOUTGOING)));
					if(action.getType() == ActionItem.TYPE.SMS) {
						action.setTxtMsg(c.getString(c.getColumnIndex(SqlDBHelper.sMESSAGE)));
					}
					long rc = c.getLong(c.getColumnIndexOrThrow(SqlDBHelper.RECDATE));
					Timestamp tstamp = new Timestamp(rc);

					action.setTimestamp(tstamp);
					myRecentItems.add(action);
				}
			} 
		} catch (Exception e) {
			System.out.println("DATABASE ERROR " + e);
		} finally {
			if (c != null) {
				c.close();
			}
			sqlDatabase.close();
		}
		return myRecentItems;
	}

}
