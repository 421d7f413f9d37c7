/*
 * Checks CalorieInTakeDatabaseHandler against a fresh Robolectric SQLite database for each test.
 * Records are keyed by the epoch milliseconds of a local calendar time. The tests read back single
 * records, one day's entries, hourly and daily sums and monthly sums. Each result is compared as a
 * formatted string, so one assertion checks both order and grouping.
 */
package com.dravelor.wristband.calorieintake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalorieInTakeDatabaseHandlerTest {

	private CalorieInTakeDatabaseHandler db;

	@Before
	public void setUp() {
		// Dropping the file first means no rows survive from an earlier test.
		RuntimeEnvironment.getApplication().deleteDatabase("calorie_test");
		db = new CalorieInTakeDatabaseHandler(RuntimeEnvironment.getApplication(), "calorie_test", null, 1);
	}

	/**
	 * Months are zero-based Calendar constants; seconds and milliseconds are zero, in the default
	 * time zone.
	 */
	private static Calendar day(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month, day, hour, minute);
	}

	/**
	 * Returns the timestamp so a test can look the record up or delete it by that key.
	 */
	private long add(int year, int month, int day, int hour, int minute, int calories, String name) {
		long timeStamp = day(year, month, day, hour, minute).getTimeInMillis();
		db.addCalorieRecord(new CalorieRecord(timeStamp, calories, name));
		return timeStamp;
	}

	/** Entries over three months of 2026 and one of 2025, added out of time order. */
	private void addSample() {
		add(2026, Calendar.MARCH, 31, 13, 5, 500, "Pasta");
		add(2026, Calendar.MARCH, 30, 23, 59, 50, "Tea");
		add(2026, Calendar.MAY, 1, 12, 0, 400, "Rice");
		add(2026, Calendar.MARCH, 31, 8, 40, 150, "Milk");
		add(2026, Calendar.APRIL, 1, 9, 0, 300, "Egg");
		add(2026, Calendar.MARCH, 31, 8, 15, 200, "Oats");
		add(2026, Calendar.MAY, 2, 10, 0, 70, "Soup");
		add(2025, Calendar.DECEMBER, 31, 20, 0, 100, "Cake");
	}

	/** Each record as its time in pattern, "=" and its calories, then its name if it has one. */
	private static List<String> show(List<CalorieRecord> records, String pattern) {
		List<String> shown = new ArrayList<String>();
		for (CalorieRecord r : records)
			shown.add(new SimpleDateFormat(pattern).format(r.getCalendar().getTime()) + "=" + r.getCalories()
					+ (r.getName() == null ? "" : " " + r.getName()));
		return shown;
	}

	@Test
	public void addLookUpAndDeleteByTimestamp() {
		long oats = add(2026, Calendar.MARCH, 31, 8, 15, 200, "Oats");
		// Juice shares Oats' timestamp. The lookup still returns Oats, and after the delete
		// nothing is found at that time, so deleting by timestamp removes both.
		add(2026, Calendar.MARCH, 31, 8, 15, 90, "Juice");
		long egg = add(2026, Calendar.APRIL, 1, 9, 0, 300, "Egg");

		CalorieRecord found = db.getCalorieRecord(oats);
		assertEquals(oats, found.getTimeStamp());
		assertEquals(200, found.getCalories());
		assertEquals("Oats", found.getName());
		// Lookup needs the exact timestamp; one millisecond later finds nothing.
		assertNull(db.getCalorieRecord(oats + 1));

		db.deleteRecord(oats);
		assertNull(db.getCalorieRecord(oats));
		assertEquals("Egg", db.getCalorieRecord(egg).getName());
	}

	@Test
	public void daysEntriesInTimeOrder() {
		addSample();
		// Asking at 22:00 still returns the whole calendar day from 08:15 on. The entries come
		// ordered by time even though Milk was added before Oats, and Tea at 23:59 the evening
		// before stays out.
		List<CalorieRecord> day = db.getCalorieRecordsByDay(day(2026, Calendar.MARCH, 31, 22, 0));
		assertEquals("[2026-03-31 08:15=200 Oats, 2026-03-31 08:40=150 Milk, 2026-03-31 13:05=500 Pasta]",
				show(day, "yyyy-MM-dd HH:mm").toString());
		assertEquals(day(2026, Calendar.MARCH, 31, 8, 40).getTimeInMillis(), day.get(1).getTimeStamp());
		assertEquals(0, db.getCalorieRecordsByDay(day(2026, Calendar.APRIL, 2, 9, 0)).size());
	}

	@Test
	public void daysHourlySumsAndTotal() {
		addSample();
		Calendar march31 = day(2026, Calendar.MARCH, 31, 0, 0);
		// Hour 08 sums Oats 200 and Milk 150 to 350, and the day total is 350 + 500 = 850. A day
		// without rows gives an empty list and 0.
		assertEquals("[2026-03-31 08=350, 2026-03-31 13=500]",
				show(db.getSumOfCalorieRecordsByDay(march31), "yyyy-MM-dd HH").toString());
		assertEquals(850, db.getSumOfCaloriesByDay(march31));

		Calendar empty = day(2026, Calendar.APRIL, 2, 0, 0);
		assertEquals(0, db.getSumOfCalorieRecordsByDay(empty).size());
		assertEquals(0, db.getSumOfCaloriesByDay(empty));
	}

	@Test
	public void dailySumsOverRangeAndMonthMonthlySumsOfYear() {
		// In the range below, Rice at noon on the end day counts even though the end bound is
		// midnight. Tea from the day before the start and Soup from the day after the end fall
		// outside.
		addSample();
		// Over two months: 1 April and 1 May stay apart; the bounds are whole days.
		assertEquals("[2026-03-31=850, 2026-04-01=300, 2026-05-01=400]",
				show(db.getSumOfRecordsByRange(day(2026, Calendar.MARCH, 31, 12, 0),
						day(2026, Calendar.MAY, 1, 0, 0)), "yyyy-MM-dd").toString());
		// Asking by a mid-month day gives only that month's days: Tea's 50 and the 850 of the
		// 31st.
		assertEquals("[2026-03-30=50, 2026-03-31=850]",
				show(db.getSumOfRecordsByMonth(day(2026, Calendar.MARCH, 15, 0, 0)), "yyyy-MM-dd").toString());
		// Year sums run March 50 + 850 = 900, April 300 and May 400 + 70 = 470. Cake, in December
		// of the year before, counts only for that year.
		assertEquals("[2026-03=900, 2026-04=300, 2026-05=470]",
				show(db.getSumOfCalorieRecordsByYear(2026), "yyyy-MM").toString());
		assertEquals("[2025-12=100]", show(db.getSumOfCalorieRecordsByYear(2025), "yyyy-MM").toString());
	}
}
