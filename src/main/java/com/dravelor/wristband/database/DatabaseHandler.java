/*
 * Stores activity rows and sleep-state rows in two SQLite tables and reads them back for a time
 * range. Both readers turn the caller's Calendars into SQL_DATEFORMAT text with range() and
 * compare that text with KEY_DATE passed through strftime, so rows only match if KEY_DATE was
 * written in that format and in the default time zone. getHourlySums groups rows into hour buckets
 * and turns each bucket's text back into milliseconds with stringToTime. Each read opens the
 * helper's database, reads and closes it, all inside synchronized(Lock). An upgrade drops both
 * tables, so every stored row is lost.
 */
package com.dravelor.wristband.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TreeMap;

/**
 * The wristband's activity and sleep records. Every public method holds Lock from opening the
 * database to closing it, because each call closes the helper's shared database before leaving.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	public static final int DATABASE_VERSION = 1;
	public static final String	TABLE_ACTIVITY = "activity";
	public static final String	TABLE_SLEEP = "sleep";
	public static final String 	KEY_ID = "_id";
	public static final String	KEY_TIMESTAMP="key_timestamp";
	public static final String	KEY_DATE="key_date";  //time
	public static final String	KEY_STEPS="key_steps";
	public static final String	KEY_DISTANCE="key_distance";  // km
	public static final String	KEY_CALORIES="key_calories";
	public static final String	KEY_ACTIVITY_MINUTES="key_activity_minutes";
	/**
	 * A sleep row's state lasts until the next row.
	 */
	public static final String	KEY_SLEEP_STATE="key_sleep_state";
	/**
	 * Sleep state values; Utilities indexes its three sleep colours by them, so stored states must
	 * stay within 0 to 2.
	 */
	public static final int SLEEP_AWAKE = 0;
	public static final int SLEEP_LIGHT = 1;
	public static final int SLEEP_DEEP = 2;

	private static final String CREATE_ACTIVITY_TABLE = "CREATE TABLE " + TABLE_ACTIVITY + "("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TIMESTAMP + " LONG, " + KEY_DATE + " datetime, "
			+ KEY_STEPS + " INTEGER, " + KEY_DISTANCE + " REAL, " + KEY_CALORIES + " INTEGER, "
			+ KEY_ACTIVITY_MINUTES + " INTEGER)";
	private static final String CREATE_SLEEP_TABLE = "CREATE TABLE " + TABLE_SLEEP + "("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TIMESTAMP + " LONG, " + KEY_DATE + " datetime, "
			+ KEY_SLEEP_STATE + " INTEGER)";

	/**
	 * KEY_DATE holds this text, in the default time zone, for the strftime filters.
	 */
	public static final String SQL_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat(SQL_DATEFORMAT);

	//	Race Condition Lock
	public static String Lock = "dblock";

	/**
	 * The version argument is not passed on: the helper always opens at DATABASE_VERSION. The name
	 * picks the database file, and Utilities passes "activity_table".
	 */
	public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_ACTIVITY_TABLE);
		db.execSQL(CREATE_SLEEP_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both tables are dropped before being recreated, so an upgrade starts from empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVITY);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SLEEP);
		onCreate(db);
	}

	/**
	 * The sum of one activity column (KEY_STEPS, KEY_DISTANCE, KEY_CALORIES or
	 * KEY_ACTIVITY_MINUTES) for each hour from first to last, both inclusive, keyed by the
	 * hour's first millisecond. Hours without rows are left out.
	 */
	public TreeMap<Long, Double> getHourlySums(String column, Calendar first, Calendar last) {
		TreeMap<Long, Double> sums = new TreeMap<Long, Double>();
		// The first strftime cuts each date to the start of its hour, so 09:41:07 and 09:05:00
		// both fall in the 09:00:00 bucket. The second reformats KEY_DATE so that BETWEEN compares
		// fixed-width text whose most significant part comes first. column is pasted into the SQL,
		// so it must be one of the activity column names.
		String selectQuery = "SELECT strftime('%Y-%m-%d %H:00:00', " + KEY_DATE + ") AS hour, SUM(" + column + ") FROM "
				+ TABLE_ACTIVITY + " WHERE strftime('%Y-%m-%d %H:%M:%S', " + KEY_DATE + ") BETWEEN ? AND ? GROUP BY hour ORDER BY hour";
		// The lock covers everything from opening to closing, so another call cannot close the
		// shared database while this cursor is still reading.
		synchronized (Lock) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, range(first, last));
			while (cursor.moveToNext()) {
				// getDouble returns integer columns as doubles too. The hour text becomes
				// milliseconds in the default zone, which matches the hour starts that Utilities
				// computes with Calendar.
				sums.put(stringToTime(cursor.getString(0)), cursor.getDouble(1));
			}
			cursor.close();
			db.close();
		}
		return sums;
	}

	/**
	 * The sleep rows from first to last, both inclusive: the state keyed by the timestamp.
	 */
	public TreeMap<Long, Integer> getSleepStates(Calendar first, Calendar last) {
		TreeMap<Long, Integer> states = new TreeMap<Long, Integer>();
		// Rows come back in KEY_DATE order but are keyed by KEY_TIMESTAMP. If two rows share a
		// timestamp, the later row read replaces the earlier one.
		String selectQuery = "SELECT " + KEY_TIMESTAMP + ", " + KEY_SLEEP_STATE + " FROM " + TABLE_SLEEP
				+ " WHERE strftime('%Y-%m-%d %H:%M:%S', " + KEY_DATE + ") BETWEEN ? AND ? ORDER BY " + KEY_DATE;
		synchronized (Lock) {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, range(first, last));
			while (cursor.moveToNext()) {
				states.put(cursor.getLong(0), cursor.getInt(1));
			}
			cursor.close();
			db.close();
		}
		return states;
	}

	private static String[] range(Calendar first, Calendar last) {
		// The format has whole seconds only, so a last of 23:59:59.999 becomes 23:59:59. Because
		// BETWEEN is inclusive, that final second is still covered.
		return new String[] { sqlDateFormat.format(first.getTime()), sqlDateFormat.format(last.getTime()) };
	}

	private static long stringToTime(String string) {
		try {
			return sqlDateFormat.parse(string).getTime();
		} catch (ParseException e) {
			// The only input is strftime's own bucket text, which has this format. If parsing
			// still fails, the checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
