/*
 * Tests the launcher screen after storing records 0, 3 and 40 days back. It checks that the start
 * label is empty, the date is filled in, the rows are grouped by day, and the oldest record is
 * removed from storage at launch.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import de.renbeto.objects.TimeRecording;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1: the launcher screen, the newest records by day and the clean-up by the Chronik days. */
public class StartTest extends AppTest {

	@Test
	public void launcherShowsTodayAndRecentRecordsAndDropsOldOnes() throws Exception {
		store("moser_zeiterfassung_timerecords", Arrays.asList(
				record(11, day(0), "08:00:00", "10:30:00", "02,30"),
				record(12, day(-3), "07:00:00", "08:00:00", "01,00"),
				record(13, day(-40), "07:00:00", "08:00:00", "01,00")));

		TimeRecordingViewController main = launch();

		assertEquals("Beginn: --:-- Uhr", ((TextView) main.findViewById(R.id.startTime)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.dateTime)).getText().toString().length() > 0);
		List<String> rows = rows((ListView) main.findViewById(R.id.listView));
		// Four rows: the "Heute" header, record 11, the header for day −3, then record 12. Record
		// 13 is gone.
		assertEquals(4, rows.size());
		assertEquals("Heute", rows.get(0));
		// Record rows begin with start and end as HH:mm, with the stored seconds dropped.
		assertTrue(rows.get(1).startsWith("08:00 - 10:30 Uhr"));
		assertEquals(day(-3), rows.get(2));
		List<Integer> ids = new ArrayList<Integer>();
		for (TimeRecording record : storedRecords())
			ids.add(record.id);
		assertEquals(Arrays.asList(11, 12), ids);

		// Back on the launcher does not finish it.
		main.onBackPressed();
		assertFalse(main.isFinishing());
	}
}
