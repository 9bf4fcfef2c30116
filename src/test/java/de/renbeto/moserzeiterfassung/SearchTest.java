/*
 * Tests the search on the menu screen. `search` types a term and fires the keyboard search action.
 * Hits open `TimeRecordSearchResults`, whose rows mix day headers and records. Tapping or pressing
 * a row then opens the booking, deletes the record or transmits it. `storeRecords` sets up three
 * records over two days and two employees.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import de.renbeto.objects.TimeRecording;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 10: search from the menu, and the records found. */
public class SearchTest extends AppTest {

	/**
	 * Sets the text first and then fires `IME_ACTION_SEARCH`, just as the search key on the soft
	 * keyboard would.
	 */
	static void search(MainActivity menu, String term) {
		EditText field = (EditText) menu.findViewById(R.id.etSearch);
		field.setText(term);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Records 41 and 42 each name one employee; record 43 names both, so a name search matches it
	 * as well.
	 */
	static void storeRecords() throws Exception {
		TimeRecording meier = ListActionsTest.complete(41, day(0), "08:00:00", "09:00:00", "01,00");
		meier.employees = "Hans Meier";
		meier.key = "hmeier";
		TimeRecording schulz = ListActionsTest.complete(42, day(-2), "10:00:00", "12:15:00", "02,15");
		schulz.employees = "Eva Schulz";
		schulz.key = "eschulz";
		TimeRecording both = record(43, day(-2), "13:00:00", "14:00:00", "01,00");
		both.employees = "Hans Meier, Eva Schulz";
		store("moser_zeiterfassung_timerecords", Arrays.asList(meier, schulz, both));
	}

	@Test
	public void searchFindsRecordsThatCanBeOpenedDeletedAndTransmitted() throws Exception {
		storeRecords();
		TimeRecordingViewController main = launch();
		MainActivity menu = menu(main);

		// "meier" matches records 41 and 43. That gives four rows: today's header, 41, the header
		// for day −2, then 43.
		search(menu, "meier");
		TimeRecordSearchResults results = follow(menu, TimeRecordSearchResults.class);
		ListView hits = (ListView) results.findViewById(R.id.vListView);
		assertEquals(4, rows(hits).size());
		assertEquals("Heute", rows(hits).get(0));
		assertEquals(day(-2), rows(hits).get(2));

		// Row 1 is record 41, and its id reaches `Booking` as the "currTimeRecID" extra.
		tapRow(hits, 1);
		assertEquals(41, follow(results, Booking.class).getIntent().getIntExtra("currTimeRecID", 0));

		// For record 43, option 1 only shows the "Hinweis" dialog and starts nothing. For record
		// 41, the same option starts a chooser and leaves status 3 stored.
		holdRow(hits, 3);
		choose(1);
		assertEquals("Hinweis", dialogTitle());
		assertNull(shadowOf(results).getNextStartedActivity());
		longPressRow(hits, 1);
		choose(1);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(results).getNextStartedActivity().getAction());
		assertEquals(3, stored(41).status);

		// Option 0 deletes record 43. The list drops to header plus 41, and storage keeps records
		// 41 and 42.
		longPressRow(hits, 3);
		choose(0);
		assertEquals(2, storedRecords().size());
		assertEquals(2, rows(hits).size());

		press(menu, "Zeiterfassung");
		assertTrue(menu.isFinishing());
	}

	@Test
	public void emptyInputNoHitAndNoRecordsAreTold() throws Exception {
		// With nothing stored, the search reports "Keine Stundenbuchungen" whatever the term.
		MainActivity menu = menu(launch());
		search(menu, "meier");
		assertEquals("Keine Stundenbuchungen", dialogTitle());

		storeRecords();
		menu = menu(launch());
		// Both an empty term and a term with no match only show a dialog; no activity is started.
		search(menu, "");
		assertEquals("Keine Eingabe", dialogTitle());
		search(menu, "xyz");
		assertEquals("Keine Treffer", dialogTitle());
		assertNull(shadowOf(menu).getNextStartedActivity());

		// Quantities match too: "02,15" finds only record 42, and "eva" finds records 42 and 43.
		search(menu, "02,15");
		assertEquals(1, follow(menu, TimeRecordSearchResults.class).timeRecordsToDisplay.size());
		search(menu, "eva");
		assertEquals(2, follow(menu, TimeRecordSearchResults.class).timeRecordsToDisplay.size());
	}

	@Test
	public void deletingTheLastStoredRecordClearsTheResults() throws Exception {
		store("moser_zeiterfassung_timerecords", Arrays.asList(record(44, day(0), "08:00:00", "09:00:00", "01,00")));
		MainActivity menu = menu(launch());
		search(menu, "01,00");
		TimeRecordSearchResults results = follow(menu, TimeRecordSearchResults.class);
		ListView hits = (ListView) results.findViewById(R.id.vListView);

		longPressRow(hits, 1);
		choose(0);

		assertEquals(new ArrayList<TimeRecording>(), storedRecords());
		// Deleting the only hit empties storage and leaves the list with no adapter at all, not an
		// empty one.
		assertNull(hits.getAdapter());

		close(results);
		// The join timeout keeps the test from hanging if `myThread` does not end after the screen
		// closes.
		results.myThread.join(2000);
		assertFalse(results.myThread.isAlive());
	}
}
