/*
 * Drives the week overview through Robolectric: records are stored, the screen is opened from the
 * main menu or directly, and the assertions read a horizontal strip of week columns and the
 * vertical list of the chosen week. Column 0 of the strip is the newest week and each further
 * column one week older, so the helpers address columns by position and weekday labels by a day
 * offset from today. Expected week numbers are worked out separately with java.util.Calendar.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.renbeto.common.Helper;
import de.renbeto.objects.TimeRecording;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** Job 11: the Chronik, a strip of calendar weeks and the records of the chosen week. */
@Config(qualifiers = "de-rDE")
public class ChronikTest extends AppTest {

	/**
	 * The week columns are the children of the first child of hListView, not of hListView itself.
	 */
	static ViewGroup strip(Chronik chronik) {
		return (ViewGroup) ((ViewGroup) chronik.findViewById(R.id.hListView)).getChildAt(0);
	}

	static String week(Chronik chronik, int position) {
		return ((TextView) strip(chronik).getChildAt(position).findViewById(R.id.kw)).getText().toString();
	}

	/**
	 * Week number of the day dayOffset days from today; a negative offset reaches back, so
	 * weekOf(-7) is the week before the current one.
	 */
	static int weekOf(int dayOffset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	/** The weekday label (mo … so) of the day that lies the given days back. */
	static TextView weekday(View column, int dayOffset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		// Ordered Sunday first because Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for
		// Saturday; a Monday gives 2, minus 1 is index 1, R.id.mo.
		int[] ids = { R.id.so, R.id.mo, R.id.di, R.id.mi, R.id.don, R.id.fr, R.id.sa };
		return (TextView) column.findViewById(ids[c.get(Calendar.DAY_OF_WEEK) - 1]);
	}

	@Test
	public void weekStripShowsWeeksAndTheChosenWeeksRecords() throws Exception {
		// Three records a week apart, today and seven and fourteen days back; only the two built
		// with complete carry the fields a transmit needs.
		TimeRecording lastWeek = ListActionsTest.complete(52, day(-7), "07:00:00", "09:00:00", "02,00");
		store("moser_zeiterfassung_timerecords", Arrays.asList(
				record(53, day(-14), "07:00:00", "08:00:00", "01,00"), lastWeek,
				ListActionsTest.complete(51, day(0), "08:00:00", "10:00:00", "02,00")));
		MainActivity menu = menu(launch());
		press(menu, "Chronik");
		Chronik chronik = follow(menu, Chronik.class);

		// Five columns are expected even though the records span only three weeks.
		assertEquals(5, strip(chronik).getChildCount());
		assertEquals(String.format("KW %02d", weekOf(0)), week(chronik, 0));
		assertEquals(String.format("KW %02d", weekOf(-7)), week(chronik, 1));
		// The asserted styles show a weekday label bold where that day of the column's week holds
		// a record; day -6 has none and stays normal.
		assertEquals(Typeface.BOLD, weekday(strip(chronik).getChildAt(0), 0).getTypeface().getStyle());
		assertEquals(Typeface.BOLD, weekday(strip(chronik).getChildAt(1), -7).getTypeface().getStyle());
		assertEquals(Typeface.NORMAL, weekday(strip(chronik).getChildAt(1), -6).getTypeface().getStyle());
		ListView records = (ListView) chronik.findViewById(R.id.vListView);
		// The list opens on the current week: a "Heute" header and today's single record, two rows
		// in all.
		assertEquals("Heute", rows(records).get(0));
		assertEquals(2, rows(records).size());

		// Choosing the previous week puts that day's date in the header and its record in row 1.
		strip(chronik).getChildAt(1).performClick();
		assertEquals(day(-7), rows(records).get(0));
		assertTrue(rows(records).get(1).startsWith("07:00 - 09:00 Uhr"));

		// Tapping a record row opens Booking with that record's id as currTimeRecID.
		tapRow(records, 1);
		assertEquals(52, follow(chronik, Booking.class).getIntent().getIntExtra("currTimeRecID", 0));

		// The second action of the held row sends the record: exactly one chooser intent starts
		// and the record's status moves to 3.
		holdRow(records, 1);
		choose(1);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(chronik).getNextStartedActivity().getAction());
		assertNull(shadowOf(chronik).getNextStartedActivity());
		assertEquals(3, stored(52).status);

		// In the week two back, the first action of the long-press menu removes record 53, leaving
		// two of the three.
		strip(chronik).getChildAt(2).performClick();
		longPressRow(records, 1);
		choose(0);
		assertEquals(2, storedRecords().size());
	}

	@Test
	public void withoutRecordsTheStripStartsAtTheCurrentWeek() throws Exception {
		MainActivity menu = menu(launch());
		press(menu, "Chronik");
		Chronik chronik = follow(menu, Chronik.class);

		assertEquals(String.format("KW %02d", weekOf(0)), week(chronik, 0));
		assertEquals(0, rows((ListView) chronik.findViewById(R.id.vListView)).size());

		// Closing the screen has to end its background thread; the join waits up to two seconds
		// before the check.
		close(chronik);
		chronik.myThread.join(2000);
		assertFalse(chronik.myThread.isAlive());
	}

	@Test
	public void weekNumbersWrapIntoTheYearBefore() throws Exception {
		store("moser_zeiterfassung_timerecords", Arrays.asList(
				record(61, "30.12.2026", "07:00:00", "08:00:00", "01,00"),
				record(62, "05.01.2027", "07:00:00", "08:00:00", "01,00")));
		// Options are saved before the screen is opened directly with show, bypassing the menu.
		Helper.SaveOptions(RuntimeEnvironment.getApplication(), new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)), 21, "");
		Chronik chronik = show(Chronik.class, null);

		// Column 0 is the week of the later record, KW 01, and counting back crosses into the year
		// before, which by the expected labels has a KW 53 holding the record of 30 December.
		assertEquals("KW 01", week(chronik, 0));
		assertEquals("KW 53", week(chronik, 1));
		assertEquals("KW 52", week(chronik, 2));

		strip(chronik).getChildAt(1).performClick();
		assertEquals("30.12.2026", rows((ListView) chronik.findViewById(R.id.vListView)).get(0));
	}
}
