/*
 * Stores calorie intake entries in one SQLite table and reads them back one at a time, for a
 * single day, or as sums grouped by hour, day or month. Each entry keeps a millisecond timestamp,
 * used for exact lookup and deletion, and a local date-time text, which the day, range, month and
 * year queries filter and order on through strftime. Every data method opens the database, runs
 * its statement and closes it inside a block synchronized on the static Lock string, so calls from
 * different threads run one after another. Summed results come back as CalorieRecord objects whose
 * timestamp is parsed from that date text by stringToDate.
 */
package com.dravelor.wristband.calorieintake;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalorieInTakeDatabaseHandler extends SQLiteOpenHelper {

	public static final int DATABASE_VERSION = 1;
	public static final String	TABLE_CALORIE_INTAKE = "calorie_intake";
	public static final String 	KEY_ID = "_id";
	public static final String	KEY_TIMESTAMP="key_timestamp";
	/**
	 * Holds local time as text in the form yyyy-MM-dd HH:mm:ss; the day, range, month and year
	 * queries select on this column rather than on key_timestamp.
	 */
	public static final String	KEY_DATE="key_date";  //time 
	public static final String	KEY_CALORIES="key_calories";
	public static final String	KEY_NAME="key_name";

	/**
	 * key_timestamp has no unique constraint, so two rows may share a value: getCalorieRecord then
	 * returns only the first match and deleteRecord removes all of them.
	 */
	private static final String CREATE_INTAKE_CALORIE_TABLE = "CREATE TABLE " + TABLE_CALORIE_INTAKE + "("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TIMESTAMP + " LONG, " + KEY_DATE + " datetime, " 
			+ KEY_CALORIES + " INTEGER NOT NULL, " + KEY_NAME + " TEXT)";

	public static final String SQL_DATE_ONLY_FORMAT = "yyyy-MM-dd";
	/**
	 * Produces the same text as SQLite's strftime('%Y-%m-%d'), so the day queries can compare with
	 * '='; the zero-padded fields also make '>=' and '<=' on the text follow calendar order.
	 */
	public static final SimpleDateFormat dateOnlyFormat = new SimpleDateFormat(SQL_DATE_ONLY_FORMAT);

	private static final String SQL_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat(SQL_DATEFORMAT);

	//	Race Condition Lock
	public static String Lock = "cdblock";
	/**
	 * Used only by the year query; it pads to at least two digits, so 2024 stays "2024".
	 */
	String sql_num_format = "%1$02d";

	/**
	 * The version argument is not used: DATABASE_VERSION is always passed, so only raising that
	 * constant makes SQLiteOpenHelper call onUpgrade.
	 */
	public CalorieInTakeDatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_INTAKE_CALORIE_TABLE);
	}

	/**
	 * Dropping and recreating the table loses every stored record when DATABASE_VERSION rises.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// on upgrade drop older tables
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALORIE_INTAKE);
		// create new tables
		onCreate(db);
	}

	public void addCalorieRecord(CalorieRecord calorieRecord) {

		// All data methods open and close the database inside synchronized (Lock), so no two of
		// them hold it at once; within this class the shared static formatters are also used only
		// inside these blocks.
		synchronized (Lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
			ContentValues values = new ContentValues();
			values.put(KEY_TIMESTAMP, calorieRecord.getTimeStamp());
			// Formatted from the record's calendar in the default time zone, e.g. 8:05 pm becomes
			// "... 20:05:00"; this text, not the timestamp, decides which day and hour the entry
			// is counted under.
			values.put(KEY_DATE, sqlDateFormat.format( calorieRecord.getCalendar().getTime() ) );
			values.put(KEY_CALORIES, calorieRecord.getCalories());
			values.put(KEY_NAME, calorieRecord.getName());

			// insert returns the new row id, or -1 on failure; the result is not checked here.
			db.insert(TABLE_CALORIE_INTAKE, null, values);

			db.close();
		}
	}

	public CalorieRecord getCalorieRecord(long timeStamp)	{
		CalorieRecord calorieRecord=null;
		synchronized (Lock) {
			SQLiteDatabase db = this.getReadableDatabase();
			String selectQuery = "SELECT * FROM " + TABLE_CALORIE_INTAKE + " WHERE  " + KEY_TIMESTAMP + "=" + String.valueOf(timeStamp);
			Cursor cursor = db.rawQuery(selectQuery, null);
			// Only the first matching row is read, and with no match the method returns null;
			// key_date is not passed to the record.
			if (cursor.moveToFirst()) {
				calorieRecord = new CalorieRecord(
						Long.parseLong(cursor.getString(cursor.getColumnIndex(KEY_TIMESTAMP))),
						Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CALORIES))),
						cursor.getString(cursor.getColumnIndex(KEY_NAME))
						);
			}
			cursor.close();
			db.close();
		}
		return calorieRecord;
	}

	public void deleteRecord(long timestamp ) {
		synchronized (Lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
			// Removes every row with this timestamp; if none matches, nothing changes.
			db.delete(TABLE_CALORIE_INTAKE, KEY_TIMESTAMP + " = ?" , new String[] {  String.valueOf(timestamp) });
			db.close();
		}
	}

	public List<CalorieRecord> getCalorieRecordsByDay(Calendar whichdate) {
		List<CalorieRecord> recordList = new ArrayList<CalorieRecord>();

		synchronized (Lock) {
			// Columns are read by position: 0 calories, 1 timestamp, 2 name; the date and hour
			// columns are selected but not read. Ordering by the zero-padded date text gives
			// chronological order within the day.
			String selectQuery = "SELECT "+KEY_CALORIES+" , "+KEY_TIMESTAMP +" , " + KEY_NAME + " , "+ KEY_DATE + " , strftime('%H',"+KEY_DATE+") FROM " + TABLE_CALORIE_INTAKE + 
					" WHERE strftime('%Y-%m-%d', "+KEY_DATE+") ='" + dateOnlyFormat.format(whichdate.getTime()) + 
					"' ORDER BY " + KEY_DATE;				

			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
			Cursor cursor = db.rawQuery(selectQuery, null);

			// A day with no entries yields an empty list.
			if (cursor.moveToFirst()) {
				do {
					CalorieRecord calorieRecord = new CalorieRecord();
					calorieRecord.setCalories(cursor.getInt(0));
					calorieRecord.setTimeStamp(cursor.getLong(1));
					calorieRecord.setName(cursor.getString(2));
					recordList.add(calorieRecord);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}

		return recordList;
	}

	public List<CalorieRecord> getSumOfCalorieRecordsByDay(Calendar whichdate) {
		List<CalorieRecord> recordList = new ArrayList<CalorieRecord>();
		synchronized (Lock) {
			// One row per hour of the chosen day: entries of 200 at 08:10, 150 at 08:45 and 500 at
			// 12:30 give two records, 350 and 500. key_date is a bare column in an aggregate, so
			// SQLite fills it from one of the rows in that hour.
			String selectQuery = "SELECT SUM(" +KEY_CALORIES+ ") , " + KEY_DATE + " , strftime('%H',"+KEY_DATE+") as hour FROM " + TABLE_CALORIE_INTAKE + 
					" WHERE strftime('%Y-%m-%d', "+KEY_DATE+") ='" + dateOnlyFormat.format(whichdate.getTime()) 
					+ "' GROUP BY strftime('%H', " + KEY_DATE + ") ORDER BY " + KEY_DATE;
			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
			Cursor cursor = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					CalorieRecord calorieRecord = new CalorieRecord();
					calorieRecord.setCalories(cursor.getInt(0));
					Calendar _calendar = Calendar.getInstance();
					// The timestamp comes from that row's date text, so it marks the hour bucket
					// rather than a particular entry.
					_calendar.setTime( stringToDate(cursor.getString(1)) );
					calorieRecord.setTimeStamp(_calendar.getTimeInMillis());
					recordList.add(calorieRecord);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		return recordList;
	}

	public int getSumOfCaloriesByDay(Calendar whichdate) {
		int totalCalories=0;
		synchronized (Lock) {
			// Uses the same hourly grouping as getSumOfCalorieRecordsByDay and adds up the hour
			// sums, which gives the whole day's total; a day without entries gives 0.
			String selectQuery = "SELECT SUM(" +KEY_CALORIES+ ") , " + KEY_DATE + " , strftime('%H',"+KEY_DATE+") as hour FROM " + TABLE_CALORIE_INTAKE + 
					" WHERE strftime('%Y-%m-%d', "+KEY_DATE+") ='" + dateOnlyFormat.format(whichdate.getTime()) 
					+ "' GROUP BY strftime('%H', " + KEY_DATE + ") ORDER BY " + KEY_DATE;
			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
			Cursor cursor = db.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					totalCalories+=cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		return totalCalories;
	}

	/**
	 * Both bounds are inclusive and compare date text only. One summed record is returned per
	 * day.
	 */
	public List<CalorieRecord> getSumOfRecordsByRange(Calendar start, Calendar end) {

		List<CalorieRecord> recordList = new ArrayList<CalorieRecord>(); 

		synchronized (Lock) {
			// Groups by date text, so a start and end on the same day return at most one record;
			// its key_date comes from one of that day's rows.
			String selectQuery = "SELECT SUM(" +KEY_CALORIES+ ") , " + KEY_DATE + " , strftime('%H',"+KEY_DATE+") as hour , strftime('HH:mm',"+KEY_DATE+") as time FROM " + TABLE_CALORIE_INTAKE + 
					" WHERE strftime('%Y-%m-%d', "+KEY_DATE+") >='" + dateOnlyFormat.format(start.getTime()) 
					+ "' AND strftime('%Y-%m-%d', "+KEY_DATE+")" + " <='" + dateOnlyFormat.format(end.getTime()) 
					+ "' GROUP BY strftime('%Y-%m-%d', "+ KEY_DATE +") ORDER BY " + KEY_DATE ;

			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					CalorieRecord calorieRecord = new CalorieRecord();
					calorieRecord.setCalories(cursor.getInt(0));
					Calendar _calendar = Calendar.getInstance();
					_calendar.setTime( stringToDate(cursor.getString(1)) );
					calorieRecord.setTimeStamp(_calendar.getTimeInMillis());
					recordList.add(calorieRecord);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}

		return recordList;
	}	

	public List<CalorieRecord> getSumOfRecordsByMonth(Calendar whichMonth) {
		List<CalorieRecord> recordList = new ArrayList<CalorieRecord>();
		// Shadows the static dateOnlyFormat with a year-month pattern that matches
		// strftime('%Y-%m').
		SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM");
		// Groups by day of year (%j); inside one month every day has its own number, so each day
		// with entries yields one summed record.
		String selectQuery = "SELECT SUM(" +KEY_CALORIES+ ") , " + KEY_DATE + " FROM " + TABLE_CALORIE_INTAKE + 
				" WHERE strftime('%Y-%m',"+KEY_DATE+")='" + dateOnlyFormat.format(whichMonth.getTime()) + 
				"' GROUP BY strftime('%j', " + KEY_DATE + ") ORDER BY " + KEY_DATE;
		synchronized (Lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					CalorieRecord calorieRecord = new CalorieRecord();
					calorieRecord.setCalories(cursor.getInt(0));
					Calendar _calendar = Calendar.getInstance();
					_calendar.setTime( stringToDate(cursor.getString(1)) );
					calorieRecord.setTimeStamp(_calendar.getTimeInMillis());
					recordList.add(calorieRecord);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		return recordList;
	}

	public List<CalorieRecord> getSumOfCalorieRecordsByYear(int whichyear) {
		List<CalorieRecord> recordList = new ArrayList<CalorieRecord>(); 
		// SQLite lets the WHERE clause use the result alias year; grouping by month (%m) gives at
		// most twelve records.
		String selectQuery = "SELECT SUM(" +KEY_CALORIES+ ")  , " + KEY_DATE + " , " + "strftime('%Y', "+KEY_DATE+") as year FROM " + TABLE_CALORIE_INTAKE + 
				" WHERE year ='" + String.format(sql_num_format, whichyear) +
				"' GROUP BY strftime('%m', " + KEY_DATE + ") ORDER BY " + KEY_DATE;

		synchronized (Lock) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.enableWriteAheadLogging();
			Cursor cursor = db.rawQuery(selectQuery, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					CalorieRecord calorieRecord = new CalorieRecord();
					calorieRecord.setCalories(cursor.getInt(0));
					Calendar _calendar = Calendar.getInstance();
					_calendar.setTime( stringToDate(cursor.getString(1)) );
					calorieRecord.setTimeStamp(_calendar.getTimeInMillis());
					recordList.add(calorieRecord);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		return recordList;
	}

	/**
	 * Falls back to the current time when the text does not parse, so such a record gets the
	 * current time as its timestamp; text written by addCalorieRecord uses the same pattern.
	 */
	private Date stringToDate(String string) {
		Date ret = new Date();
		try {
			ret = sqlDateFormat.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
