/*
 * Builds times relative to today and writes activity and sleep rows straight into the tables that
 * DatabaseHandler defines, so a test can set up data before the code under test reads it. at()
 * gives a time of day some days back. activity() and sleep() each add one row, using values() for
 * the shared timestamp and date columns and insert() for the write.
 */
package com.dravelor.wristband.ui;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dravelor.wristband.database.DatabaseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.robolectric.RuntimeEnvironment;

/** Puts rows into the activity database that the records screen reads. */
public class Rows {
    public static Calendar at(int daysAgo, int hour, int minute) {
        Calendar time = DateUtils.getFirstMilliSecondOfDay(Calendar.getInstance());
        // add, unlike roll, carries into month and year, so going back two days from 1 January
        // lands on 30 December of the year before.
        time.add(Calendar.DAY_OF_YEAR, -daysAgo);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time;
    }

    public static void activity(Calendar time, int steps, double km, int kcal, int minutes) {
        ContentValues values = values(time);
        values.put(DatabaseHandler.KEY_STEPS, steps);
        values.put(DatabaseHandler.KEY_DISTANCE, km);
        values.put(DatabaseHandler.KEY_CALORIES, kcal);
        values.put(DatabaseHandler.KEY_ACTIVITY_MINUTES, minutes);
        insert(DatabaseHandler.TABLE_ACTIVITY, values);
    }

    static void sleep(Calendar time, int state) {
        ContentValues values = values(time);
        values.put(DatabaseHandler.KEY_SLEEP_STATE, state);
        insert(DatabaseHandler.TABLE_SLEEP, values);
    }

    private static ContentValues values(Calendar time) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHandler.KEY_TIMESTAMP, time.getTimeInMillis());
        // Both columns come from the same Calendar: the timestamp in milliseconds and the date as
        // text in SQL_DATEFORMAT.
        values.put(DatabaseHandler.KEY_DATE, new SimpleDateFormat(DatabaseHandler.SQL_DATEFORMAT).format(time.getTime()));
        return values;
    }

    private static void insert(String table, ContentValues values) {
        // Each insert opens its own handle on the database named activity_table and closes it, so
        // no connection stays open between calls.
        SQLiteDatabase db = new DatabaseHandler(RuntimeEnvironment.getApplication(), "activity_table", null, 1).getWritableDatabase();
        db.insert(table, null, values);
        db.close();
    }
}
