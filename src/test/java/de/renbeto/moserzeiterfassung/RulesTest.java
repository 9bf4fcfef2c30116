/*
 * Tests the recording rules on the main screen. Each test stores or picks records through the
 * AppTest helpers, launches the screen, and then checks the stored records or the list rows, so
 * every assertion sees the state after launch.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import de.renbeto.objects.TimeRecording;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules that recording rests on: durations, the newest-ten list and the history clean-up. */
public class RulesTest extends AppTest {

	@Test
	public void durationsAreHoursCommaMinutesAndWrapPastMidnight() throws Exception {
		TimeRecordingViewController main = launch();
		// A start at 22:00 and an end at 01:30 cross midnight and still give 3 h 30 min. The
		// quantity is written as hours, a comma, then minutes ("03,30"), not as a decimal
		// fraction.
		RecordingTest.pickTime(main, R.id.startTime, 22, 0);
		RecordingTest.pickTime(main, R.id.endTime, 1, 30);
		TimeRecording overnight = storedRecords().get(0);
		assertEquals("03,30", overnight.quantity);
		assertEquals("01:30:00", overnight.endofwork);

		Booking booking = BookingTest.openFirstRecord();
		// 9,000,000 ms is 2.5 h, which gives "02,30". A full day of 86,400,000 ms gives "00,00",
		// so the hours wrap at 24.
		assertEquals("02,30", booking.getCurrentTimeFromMillis(9000000));
		assertEquals("00,00", booking.getCurrentTimeFromMillis(24 * 3600000));
	}

	@Test
	public void mainListShowsTheNewestTenGroupedByDay() throws Exception {
		List<TimeRecording> records = new ArrayList<TimeRecording>();
		for (int i = 0; i < 12; i++)
			records.add(record(100 + i, day(-(i / 4)), String.format("%02d:00:00", 6 + i % 4), String.format("%02d:30:00", 6 + i % 4), "00,30"));
		store("moser_zeiterfassung_timerecords", records);

		List<String> rows = rows((ListView) launch().findViewById(R.id.listView));

		// The list shows only the ten newest records plus three day headers. That is today at rows
		// 0 to 4, day −1 at rows 5 to 9, and day −2 at rows 10 to 12; the other two records stay
		// in storage.
		assertEquals(13, rows.size());
		assertEquals("Heute", rows.get(0));
		assertEquals(day(-1), rows.get(5));
		assertEquals(day(-2), rows.get(10));
		assertEquals(12, storedRecords().size());
	}

	@Test
	public void cleanUpRemovesRecordsFromTheChronikDaysBackAndOlder() throws Exception {
		// In this setup the clean-up keeps 29 days back and the future day but removes 30 days
		// back.
		store("moser_zeiterfassung_timerecords", java.util.Arrays.asList(
				record(1, day(-29), "08:00:00", "09:00:00", "01,00"),
				record(2, day(-30), "08:00:00", "09:00:00", "01,00"),
				record(3, day(1), "08:00:00", "09:00:00", "01,00")));

		launch();

		List<Integer> ids = new ArrayList<Integer>();
		for (TimeRecording record : storedRecords())
			ids.add(record.id);
		assertEquals(java.util.Arrays.asList(1, 3), ids);
	}
}
