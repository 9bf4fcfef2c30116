/*
 * Walks the Administration screens as a user would, starting from the launched time-recording
 * screen and going through the menu, then checks what ends up stored. Settings are typed, left
 * with back and read back through Helper. Wage rates and job tickets are entered through their
 * edit screens, edited by tapping a row and deleted by holding one, and each step is checked
 * against the stored JSON and the list's rows.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;

import de.renbeto.common.Helper;
import de.renbeto.objects.JobTicket;
import de.renbeto.objects.Wagerate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 12, 13 and 14: settings, wage rates and job tickets under Administration. */
public class AdministrationTest extends AppTest {

	/**
	 * follow fails unless pressing the button started SettingsViewController.
	 */
	static SettingsViewController settings(AdministrationViewController admin) {
		press(admin, "Einstellungen");
		return follow(admin, SettingsViewController.class);
	}

	@Test
	public void settingsAreKeptInRangeAndSavedOnBack() throws Exception {
		AdministrationViewController admin = administration(launch());
		SettingsViewController settings = settings(admin);
		type(settings, R.id.etReceiver, "buero@example.org");
		// The day field corrects itself while typing: 250 becomes 100 and 0 becomes 1.
		type(settings, R.id.etDays, "250");
		assertEquals("100", typed(settings, R.id.etDays));
		type(settings, R.id.etDays, "0");
		assertEquals("1", typed(settings, R.id.etDays));
		type(settings, R.id.etDays, "5");
		// Starting from the selection the screen shows, toggling the Mo and So labels must leave
		// days 3 to 7 stored.
		settings.findViewById(R.id.tvMo).performClick();
		settings.findViewById(R.id.tvSo).performClick();
		// Pressing back is what writes the three settings, and the asserts below read them through
		// Helper.
		settings.onBackPressed();

		assertEquals("buero@example.org", Helper.GetSharedReceiver(RuntimeEnvironment.getApplication()));
		assertEquals(5, (int) Helper.GetSharedChronik(RuntimeEnvironment.getApplication()));
		assertEquals(Arrays.asList(3, 4, 5, 6, 7), Helper.GetSharedDays(RuntimeEnvironment.getApplication()));

		settings = settings(admin);
		// An address that fails validation shows the validEmail view and leaves the stored
		// receiver unchanged, while an empty day field is saved as 30.
		type(settings, R.id.etReceiver, "kein-empfaenger");
		assertEquals(View.VISIBLE, settings.findViewById(R.id.validEmail).getVisibility());
		type(settings, R.id.etDays, "");
		settings.onBackPressed();
		assertEquals("buero@example.org", Helper.GetSharedReceiver(RuntimeEnvironment.getApplication()));
		assertEquals(30, (int) Helper.GetSharedChronik(RuntimeEnvironment.getApplication()));

		// Worked case: with a chronik of 5 days, a launch keeps the record from 4 days ago (71)
		// and drops the one from 5 days ago (72).
		Helper.SaveOptions(RuntimeEnvironment.getApplication(), Helper.GetSharedDays(RuntimeEnvironment.getApplication()), 5, "buero@example.org");
		store("moser_zeiterfassung_timerecords", Arrays.asList(record(71, day(-4), "08:00:00", "09:00:00", "01,00"), record(72, day(-5), "08:00:00", "09:00:00", "01,00")));
		launch();
		assertEquals(1, storedRecords().size());
		assertEquals(71, storedRecords().get(0).id);
	}

	static List<Wagerate> storedWagerates() throws Exception {
		return read("moser_zeiterfassung_wagerate", new TypeToken<ArrayList<Wagerate>>() {}.getType());
	}

	/**
	 * Precondition: the list screen has just started its edit screen, by press or by tapRow.
	 * comeBack then runs the list's restart steps, as Android does on return.
	 */
	static void enterWagerate(WagerateViewController list, String name, String caption) {
		WagerateEditViewController edit = follow(list, WagerateEditViewController.class);
		type(edit, R.id.etWagerate, name);
		type(edit, R.id.etCaption, caption);
		type(edit, R.id.etQuantityUnit, "Std");
		edit.onBackPressed();
		comeBack(list);
	}

	@Test
	public void wageratesAreAddedEditedAndDeleted() throws Exception {
		AdministrationViewController admin = administration(launch());
		press(admin, "Lohnarten");
		WagerateViewController wagerates = follow(admin, WagerateViewController.class);
		ListView list = (ListView) wagerates.findViewById(R.id.listView);

		// Of the four entries, the repeated "Helfer" and the one with an empty name are expected
		// not to be stored, which leaves two.
		for (String[] entry : new String[][] { { "Facharbeiter", "FA" }, { "Helfer", "HE" }, { "Helfer", "HE" }, { "", "leer" } }) {
			press(wagerates, "Neue Lohnart");
			enterWagerate(wagerates, entry[0], entry[1]);
		}
		assertEquals(2, storedWagerates().size());
		assertEquals(2, rows(list).size());

		// Row 1 is "Helfer", and saving it as "Geselle" must replace the entry at index 1 rather
		// than add a new one.
		tapRow(list, 1);
		enterWagerate(wagerates, "Geselle", "GE");
		assertEquals("Geselle", storedWagerates().get(1).wagerate);
		assertEquals("GE", storedWagerates().get(1).classification);

		// A real touch is held past the long-press timeout, and no started activity shows that the
		// row's tap did not also fire.
		holdRow(list, 0);
		assertNull(shadowOf(wagerates).getNextStartedActivity());
		assertEquals("Lohnart entfernen", dialogTitle());
		// Confirming removes row 0, "Facharbeiter", so "Geselle" moves to index 0.
		confirm();
		assertEquals(1, storedWagerates().size());
		assertEquals("Geselle", storedWagerates().get(0).wagerate);
	}

	static List<JobTicket> storedTickets() throws Exception {
		return read("moser_zeiterfassung_jobtickets", new TypeToken<ArrayList<JobTicket>>() {}.getType());
	}

	static void enterTicket(JobTicketViewController list, String number, String caption) {
		JobTicketEditViewController edit = follow(list, JobTicketEditViewController.class);
		type(edit, R.id.vouchernumber, number);
		type(edit, R.id.caption, caption);
		type(edit, R.id.city, "Köln");
		edit.onBackPressed();
		comeBack(list);
	}

	@Test
	public void jobTicketsAreAddedEditedAndDeleted() throws Exception {
		AdministrationViewController admin = administration(launch());
		press(admin, "Arbeitszettel");
		JobTicketViewController tickets = follow(admin, JobTicketViewController.class);
		ListView list = (ListView) tickets.findViewById(R.id.listView);

		// The ticket without a voucher number is expected not to be stored.
		for (String[] entry : new String[][] { { "A-100", "Dach" }, { "A-200", "Fenster" }, { "", "ohne Nummer" } }) {
			press(tickets, "Neuer Arbeitszettel");
			enterTicket(tickets, entry[0], entry[1]);
		}
		assertEquals(2, storedTickets().size());
		assertEquals(2, rows(list).size());

		tapRow(list, 0);
		enterTicket(tickets, "A-101", "Dach neu");
		assertEquals("A-101", storedTickets().get(0).vouchernumber);
		assertEquals("Dach neu", storedTickets().get(0).caption);
		// After the edit, a lookup by number finds the new voucher number and no longer finds the
		// old one.
		assertTrue(Helper.jobTicketExist(RuntimeEnvironment.getApplication(), "A-101"));
		assertFalse(Helper.jobTicketExist(RuntimeEnvironment.getApplication(), "A-100"));

		// Row 1 is "A-200". After confirming, both the stored file and the adapter's rows hold one
		// ticket.
		holdRow(list, 1);
		assertNull(shadowOf(tickets).getNextStartedActivity());
		confirm();
		assertEquals(1, storedTickets().size());
		assertEquals(1, rows(list).size());
	}
}
