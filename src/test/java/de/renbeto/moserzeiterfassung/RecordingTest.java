/*
 * Covers the main screen's two ways to make records: live recording with the play control, and
 * picking start, end or duration in time-picker dialogs. Master data is stored before each test,
 * and several tests also store a last record whose ticket, wage rate and employees a new record
 * takes over. The timer is advanced by setting the activity's count field, and Booking is used to
 * change the running or entered record, after which the stored records are read back.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.widget.ListView;
import android.widget.TextView;

import de.renbeto.objects.TimeRecording;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Jobs 2 to 4: live recording with play, recording by entering times, the running record's details. */
public class RecordingTest extends AppTest {

	@Before
	public void storeData() throws Exception {
		BookingTest.storeMasterData();
	}

	/** Lets the running timer show the given duration, as if that much time had passed. */
	static void letTimePass(TimeRecordingViewController main, int minutes) throws Exception {
		// count is in milliseconds, so 95 minutes is 5,700,000; the sleep is real time, just over
		// a second, before the main looper runs what was posted meanwhile.
		main.count = minutes * 60000L;
		Thread.sleep(1300);
		ShadowLooper.idleMainLooper();
	}

	/** Play, the given minutes pass, play. */
	static void recordFor(TimeRecordingViewController main, int minutes) throws Exception {
		click(main, R.id.imagePlay);
		letTimePass(main, minutes);
		click(main, R.id.imagePlay);
	}

	static String shown(TimeRecordingViewController main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The last record as Booking leaves it: a ticket, a wage rate, two employees; no time record file yet. */
	static void storeLastRecord(String vouchernumber, String wagerate) throws Exception {
		// Id 5, dated yesterday; only its ticket, wage-rate and employee fields matter to the
		// tests.
		TimeRecording last = record(5, day(-1), "07:00:00", "08:00:00", "01,00");
		last.vouchernumber = vouchernumber;
		last.voucherCaption = "Caption of " + vouchernumber;
		last.wagerate = wagerate;
		last.wagerateNumber = "10";
		last.key = "hmeier, eschulz";
		last.employees = "Hans Meier, Eva Schulz";
		// Stored as a single record under its own key, apart from the time-record list.
		store("moser_zeiterfassung_last_record", last);
	}

	@Test
	public void playTwiceStoresRecordWithLastRecordsDetails() throws Exception {
		storeLastRecord("A-100", "Facharbeiter");
		TimeRecordingViewController main = launch();

		click(main, R.id.imagePlay);
		// Starting shows a start time at once and the ticket of the last record.
		assertTrue(shown(main, R.id.startTime).matches("Beginn: \\d\\d:\\d\\d Uhr"));
		assertEquals("A-100", shown(main, R.id.voucherNum));
		// Stopping with no time passed is refused with a dialog and stores nothing, while
		// recording goes on, so the next stop after 95 minutes stores the record.
		click(main, R.id.imagePlay);
		assertEquals("Start- und Endzeit identisch", dialogTitle());
		assertEquals(0, storedRecords().size());

		letTimePass(main, 95);
		click(main, R.id.imagePlay);

		TimeRecording stored = storedRecords().get(0);
		// 95 minutes is stored as hours and minutes, "01,35", with status 1 and the last record's
		// details.
		assertEquals("01,35", stored.quantity);
		assertEquals(1, stored.status);
		assertEquals("A-100", stored.vouchernumber);
		assertEquals("Facharbeiter", stored.wagerate);
		assertEquals("Hans Meier, Eva Schulz", stored.employees);
		assertEquals(day(0), stored.carryoutdate);
		// After storing, the start label is reset and the new record heads the list under today.
		assertEquals("Beginn: --:-- Uhr", shown(main, R.id.startTime));
		assertEquals("Heute", rows((ListView) main.findViewById(R.id.listView)).get(0));
	}

	@Test
	public void runningRecordOpensInBookingWhenOnlyTheLastRecordIsStored() throws Exception {
		storeLastRecord("A-100", "Facharbeiter");
		TimeRecordingViewController main = launch();

		click(main, R.id.imagePlay);
		// While recording, the ticket row opens Booking on the running record, already showing the
		// last record's ticket.
		click(main, R.id.rlJobTicket);

		Booking booking = follow(main, Booking.class);
		assertEquals("A-100 (Caption of A-100)", ((TextView) booking.findViewById(R.id.jobticket)).getText().toString());
		// The second choice on the first staff row stores a record for that employee, as the
		// stopped-employee test also shows.
		longPressRow((ListView) booking.findViewById(R.id.listViewStaff), 0);
		choose(1);
		assertEquals("hmeier", storedRecords().get(0).key);
	}

	@Test
	public void lastRecordsTicketAndWagerateTakenOverOnlyWhileTheyExist() throws Exception {
		storeLastRecord("Z-999", "Gelöscht");
		TimeRecordingViewController main = launch();

		recordFor(main, 30);

		// For this ticket and wage rate the stored record gets the placeholders "-" and "Lohnart",
		// while the employees are still copied.
		TimeRecording stored = storedRecords().get(0);
		assertEquals("-", stored.vouchernumber);
		assertEquals("Lohnart", stored.wagerate);
		assertEquals("Hans Meier, Eva Schulz", stored.employees);
	}

	static void pickTime(TimeRecordingViewController main, int field, int hour, int minute) {
		click(main, field);
		// The click opens a time picker, which is the newest dialog; its time is set and
		// confirmed, and the looper drained so the choice takes effect.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void enteredStartWithEndOrDurationStoresRecords() throws Exception {
		TimeRecordingViewController main = launch();

		// Start 8:00 then end 10:30 make the first record, 02,30; start 7:00 then a duration of
		// 1:15 make the second, ending at 08:15.
		pickTime(main, R.id.startTime, 8, 0);
		assertEquals("Beginn: 08:00 Uhr", shown(main, R.id.startTime));
		pickTime(main, R.id.endTime, 10, 30);
		pickTime(main, R.id.startTime, 7, 0);
		pickTime(main, R.id.currTime, 1, 15);

		List<TimeRecording> records = storedRecords();
		assertEquals(2, records.size());
		assertEquals(Arrays.asList("08:00:00", "10:30:00", "02,30"), Arrays.asList(records.get(0).startofwork, records.get(0).endofwork, records.get(0).quantity));
		assertEquals(Arrays.asList("07:00:00", "08:15:00", "01,15"), Arrays.asList(records.get(1).startofwork, records.get(1).endofwork, records.get(1).quantity));
	}

	static void cancelTime(TimeRecordingViewController main, int field) {
		click(main, field);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void cancelledPickerLeavesItsTimeUnchosen() throws Exception {
		TimeRecordingViewController main = launch();

		// A cancelled start leaves the label unset; the duration 0:45 then yields a record of
		// "00,45", and after a cancelled end, start 8:00 and end 10:30 yield the second.
		cancelTime(main, R.id.startTime);
		assertEquals("Beginn: --:-- Uhr", shown(main, R.id.startTime));
		pickTime(main, R.id.currTime, 0, 45);
		cancelTime(main, R.id.endTime);
		pickTime(main, R.id.startTime, 8, 0);
		pickTime(main, R.id.endTime, 10, 30);

		List<TimeRecording> records = storedRecords();
		assertEquals(2, records.size());
		assertEquals("00,45", records.get(0).quantity);
		assertEquals(Arrays.asList("08:00:00", "10:30:00", "02,30"), Arrays.asList(records.get(1).startofwork, records.get(1).endofwork, records.get(1).quantity));
	}

	@Test
	public void endChangedInBookingIsTheEndOfTheEnteredRecord() throws Exception {
		storeLastRecord("A-100", "Facharbeiter");
		TimeRecordingViewController main = launch();
		// An end of 0:00 is entered first; Booking then moves it to 11:00, and the later start
		// 8:00 completes the record with "03,00".
		pickTime(main, R.id.endTime, 0, 0);

		click(main, R.id.rlJobTicket);
		Booking booking = follow(main, Booking.class);
		click(booking, R.id.rlEndTime);
		BookingTest.setTime(booking, R.id.timePickerEnd, R.id.setEndDateTime, 11, 0);
		booking.onBackPressed();
		comeBack(main);
		assertEquals("Ende: 11:00 Uhr", shown(main, R.id.endTime));
		pickTime(main, R.id.startTime, 8, 0);

		TimeRecording stored = storedRecords().get(0);
		assertEquals(Arrays.asList("08:00:00", "11:00:00", "03,00"), Arrays.asList(stored.startofwork, stored.endofwork, stored.quantity));
	}

	@Test
	public void runningRecordsDetailsComeBackIntoTheStoredRecord() throws Exception {
		TimeRecordingViewController main = launch();
		recordFor(main, 60);
		// Recording 60 minutes stores the first record; this third press starts a new running
		// record, which Booking edits below.
		click(main, R.id.imagePlay);

		click(main, R.id.rlJobTicket);
		Booking booking = follow(main, Booking.class);
		assertEquals(111111191, booking.getIntent().getIntExtra("currTimeRecID", 0));
		click(booking, R.id.rlJobTicket);
		SelectJobTicket tickets = follow(booking, SelectJobTicket.class);
		// Row 1 of the ticket list is taken back into Booking, and the main screen then shows
		// A-200.
		tapRow((ListView) tickets.findViewById(R.id.listView), 1);
		returnResult(booking, tickets);
		BookingTest.pickBothEmployees(booking);
		booking.onBackPressed();
		comeBack(main);
		assertEquals("A-200", shown(main, R.id.voucherNum));

		click(main, R.id.rlJobTicket);
		booking = follow(main, Booking.class);
		click(booking, R.id.rlStartTime);
		// Start 7:15 and end 9:45 set in Booking store the running record as the second record,
		// 02,30, and the main screen's start label resets.
		BookingTest.setTime(booking, R.id.timePickerStart, R.id.setStartDateTime, 7, 15);
		click(booking, R.id.rlEndTime);
		BookingTest.setTime(booking, R.id.timePickerEnd, R.id.setEndDateTime, 9, 45);
		booking.onBackPressed();
		comeBack(main);

		TimeRecording running = storedRecords().get(1);
		assertEquals("A-200", running.vouchernumber);
		assertEquals("hmeier, eschulz", running.key);
		assertEquals(Arrays.asList("07:15:00", "09:45:00", "02,30"), Arrays.asList(running.startofwork, running.endofwork, running.quantity));
		assertEquals("Beginn: --:-- Uhr", shown(main, R.id.startTime));
	}

	@Test
	public void stoppedEmployeeOfTheRunningRecordGetsARecordOfItsOwn() throws Exception {
		TimeRecordingViewController main = launch();
		recordFor(main, 30);
		click(main, R.id.imagePlay);
		// Sixty more minutes pass on the second running record before Booking changes it.
		letTimePass(main, 60);

		click(main, R.id.rlJobTicket);
		Booking booking = follow(main, Booking.class);
		click(booking, R.id.rlWagerate);
		SelectWagerate wagerates = follow(booking, SelectWagerate.class);
		// Row 1 of the wage-rate list is taken, which the assertions expect as "Helfer" with
		// number 20.
		tapRow((ListView) wagerates.findViewById(R.id.listView), 1);
		returnResult(booking, wagerates);
		BookingTest.pickBothEmployees(booking);
		// The second choice on the first staff row stops that employee, who gets a stored record
		// of their own with the new wage rate and today's date; the other employee's record
		// follows when play ends the recording.
		longPressRow((ListView) booking.findViewById(R.id.listViewStaff), 0);
		choose(1);
		press(booking, "Zurück");
		comeBack(main);
		click(main, R.id.imagePlay);

		TimeRecording stopped = storedRecords().get(1);
		assertEquals(Arrays.asList("hmeier", day(0), "Helfer", "20"), Arrays.asList(stopped.key, stopped.carryoutdate, stopped.wagerate, stopped.wagerateNumber));
		assertEquals("eschulz", storedRecords().get(2).key);
	}
}
