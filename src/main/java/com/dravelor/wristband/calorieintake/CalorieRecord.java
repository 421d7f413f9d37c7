/*
 * Holds one calorie entry as a millisecond timestamp, a calorie count and a name. The no-argument
 * constructor and setters let it be filled one field at a time, and getCalendar turns the
 * timestamp into a date in the default time zone and locale.
 */
package com.dravelor.wristband.calorieintake;

import java.util.Calendar;

/**
 * One calorie entry: when it was eaten, how many calories and what it was.
 */
public class CalorieRecord {
	/**
	 * Milliseconds since the epoch, the unit getCalendar reads it in.
	 */
	private long timeStamp;
	private int calories;
	private String name;

	public CalorieRecord() {
	}

	public CalorieRecord(long timeStamp, int calories, String name) {
		this.timeStamp = timeStamp;
		this.calories = calories;
		this.name = name;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A new Calendar at the entry's timestamp.
	 */
	public Calendar getCalendar() {
		// A new instance on every call, so a caller can move the returned Calendar without
		// changing the record.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeStamp);
		return calendar;
	}
}
