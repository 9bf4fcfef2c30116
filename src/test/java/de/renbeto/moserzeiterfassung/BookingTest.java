/*
 * Opens stored records from the time-recording list in Booking and checks through stored(id) that
 * each change is already in the record file. @Before stores tickets, wage rates and employees as
 * the Administration screens would, plus record 21 for today from 08:00 to 12:00 and record 22 for
 * yesterday with status 3. Selection screens are followed, answered and handed back with
 * returnResult, and camera and gallery answers are supplied through Robolectric shadows.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;
import android.app.Activity;
import android.net.Uri;

import de.renbeto.adapter.CustomTimePicker;
import de.renbeto.objects.Employee;
import de.renbeto.objects.JobTicket;
import de.renbeto.objects.TimeRecording;
import de.renbeto.objects.Wagerate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;

import java.io.File;
import java.io.FileOutputStream;

import java.util.Arrays;

/** Job 5: editing a stored record in Booking; each change is saved at once. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookingTest extends AppTest {

	static JobTicket ticket(String number, String caption) {
		JobTicket ticket = new JobTicket();
		ticket.vouchernumber = number;
		ticket.caption = caption;
		return ticket;
	}

	static Wagerate wagerate(String name, String number) {
		Wagerate wagerate = new Wagerate();
		wagerate.wagerate = name;
		wagerate.number = number;
		return wagerate;
	}

	static Employee employee(String key, String name) {
		Employee employee = new Employee();
		employee.key = key;
		employee.name2 = name;
		return employee;
	}

	/** Master data as the Administration screens store it. */
	static void storeMasterData() throws Exception {
		store("moser_zeiterfassung_jobtickets", Arrays.asList(ticket("A-100", "Dach Müller"), ticket("A-200", "Fenster Schmidt")));
		store("moser_zeiterfassung_wagerate", Arrays.asList(wagerate("Facharbeiter", "10"), wagerate("Helfer", "20")));
		store("moser_zeiterfassung_employee", Arrays.asList(employee("hmeier", "Hans Meier"), employee("eschulz", "Eva Schulz")));
	}

	@Before
	public void storeData() throws Exception {
		storeMasterData();
		// Status 3 marks the record that transmittedRecordIsReadOnly expects to have every edit
		// control locked.
		TimeRecording transmitted = record(22, day(-1), "07:00:00", "08:00:00", "01,00");
		transmitted.status = 3;
		store("moser_zeiterfassung_timerecords", Arrays.asList(record(21, day(0), "08:00:00", "12:00:00", "04,00"), transmitted));
	}

	/**
	 * Callers click the matching row first, as a user opens the picker before setting it. The
	 * button then applies the hour and minute.
	 */
	static void setTime(Booking booking, int pickerId, int buttonId, int hour, int minute) {
		CustomTimePicker picker = (CustomTimePicker) booking.findViewById(pickerId);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		click(booking, buttonId);
	}

	/**
	 * Row 1 of the main list opens the newest record in this data: record 21, or record 23 when
	 * only that one is stored.
	 */
	static Booking openFirstRecord() {
		TimeRecordingViewController main = launch();
		tapRow((ListView) main.findViewById(R.id.listView), 1);
		return follow(main, Booking.class);
	}

	/** Employees → tick both → back. */
	static void pickBothEmployees(Booking booking) {
		click(booking, R.id.rlAddStaff);
		SelectEmployee employees = follow(booking, SelectEmployee.class);
		ListView employeeList = (ListView) employees.findViewById(R.id.listView);
		// Each row view is built by the adapter and clicked to tick that employee. returnResult
		// then hands whatever result the selection screen set to Booking.
		employeeList.getAdapter().getView(0, null, employeeList).performClick();
		employeeList.getAdapter().getView(1, null, employeeList).performClick();
		employees.onBackPressed();
		returnResult(booking, employees);
	}

	@Test
	public void editTimesTicketWagerateAndEmployees() throws Exception {
		Booking booking = openFirstRecord();

		click(booking, R.id.rlStartTime);
		// The start moves from 08:00 to 09:00 while the end stays at 12:00, so three hours are
		// stored as "03,00".
		setTime(booking, R.id.timePickerStart, R.id.setStartDateTime, 9, 0);
		assertEquals("09:00:00", stored(21).startofwork);
		assertEquals("03,00", stored(21).quantity);

		click(booking, R.id.rlEndTime);
		// An end equal to the start (09:00) brings up the identical-times dialog. The end is then
		// set again, to 13:15.
		setTime(booking, R.id.timePickerEnd, R.id.setEndDateTime, 9, 0);
		assertEquals("Start- und Endzeit identisch", dialogTitle());
		click(booking, R.id.rlEndTime);
		// 09:00 to 13:15 is 4 hours 15 minutes, stored as "04,15", so the part after the comma
		// counts minutes, not a decimal fraction.
		setTime(booking, R.id.timePickerEnd, R.id.setEndDateTime, 13, 15);
		assertEquals("04,15", stored(21).quantity);
		assertEquals("13:15:00", stored(21).endofwork);

		click(booking, R.id.rlJobTicket);
		SelectJobTicket tickets = follow(booking, SelectJobTicket.class);
		// Row 1 is ticket A-200, and Booking shows it as the number followed by the caption in
		// brackets.
		tapRow((ListView) tickets.findViewById(R.id.listView), 1);
		returnResult(booking, tickets);
		assertEquals("A-200", stored(21).vouchernumber);
		assertEquals("A-200 (Fenster Schmidt)", ((TextView) booking.findViewById(R.id.jobticket)).getText().toString());

		click(booking, R.id.rlWagerate);
		SelectWagerate wagerates = follow(booking, SelectWagerate.class);
		tapRow((ListView) wagerates.findViewById(R.id.listView), 0);
		returnResult(booking, wagerates);
		assertEquals("Facharbeiter", stored(21).wagerate);
		assertEquals("10", stored(21).wagerateNumber);

		pickBothEmployees(booking);
		// Keys and names are each joined with ", " in the order the rows were ticked.
		assertEquals("hmeier, eschulz", stored(21).key);
		assertEquals("Hans Meier, Eva Schulz", stored(21).employees);

		ListView staff = (ListView) booking.findViewById(R.id.listViewStaff);
		// Entry 0 of the long-press dialog removes Hans Meier, leaving only eschulz in the record
		// and one row in the staff list.
		longPressRow(staff, 0);
		choose(0);
		assertEquals("eschulz", stored(21).key);
		assertEquals("[Eva Schulz]", rows(staff).toString());
	}

	@Test
	public void startSetAfterTheEndPullsTheEndToTheStart() throws Exception {
		// Record 23 alone runs from 08:00 to 13:00. Setting the start to 14:30, after the end,
		// must move the end to 14:30 on the same day, store "00,00" and show the identical-times
		// dialog.
		store("moser_zeiterfassung_timerecords", Arrays.asList(record(23, day(0), "08:00:00", "13:00:00", "05,00")));
		Booking booking = openFirstRecord();

		click(booking, R.id.rlStartTime);
		setTime(booking, R.id.timePickerStart, R.id.setStartDateTime, 14, 30);

		assertEquals("Start- und Endzeit identisch", dialogTitle());
		assertEquals("00,00", stored(23).quantity);
		assertEquals("14:30:00", stored(23).endofwork);
		assertEquals(day(0), stored(23).carryoutdate);
	}

	/**
	 * Entry 0 of the image dialog must start ACTION_IMAGE_CAPTURE. The result carries a 40×30
	 * single-colour bitmap in the "data" extra, so the four photos differ.
	 */
	static void addCameraPhoto(Booking booking, int color) {
		click(booking, R.id.rlAddImage);
		choose(0);
		Intent camera = shadowOf(booking).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		shadowOf(booking).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	/** The gallery hands back a content Uri; its DATA column names the picture's file. */
	static void addGalleryPhoto(Booking booking) throws Exception {
		// A real PNG file is written because the cursor below passes Booking only its path.
		final File file = new File(booking.getCacheDir(), "gallery.png");
		Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = Uri.parse("content://gallery.app/images/7");
		// The cursor answers every column lookup with index 0 and every string with the file's
		// path.
		shadowOf(booking.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return file.getAbsolutePath(); }
			public void close() { }
		});
		click(booking, R.id.rlAddImage);
		choose(1);
		// Entry 1 of the image dialog must start ACTION_PICK, and the result carries only the
		// content Uri registered above.
		Intent gallery = shadowOf(booking).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(booking).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void photosUpToFiveAndLongPressRemovesOne() throws Exception {
		Booking booking = openFirstRecord();
		addGalleryPhoto(booking);
		// A record's images are kept in one string separated by ",-,-,", so splitting on it counts
		// them.
		assertEquals(1, stored(21).images.split(",-,-,").length);
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		for (int color : colors)
			addCameraPhoto(booking, color);

		// One gallery picture and four camera photos make five, and at five the add-image row is
		// disabled.
		assertEquals(5, stored(21).images.split(",-,-,").length);
		assertFalse(booking.findViewById(R.id.rlAddImage).isEnabled());

		// Confirming the removal brings the count down to four and enables adding again.
		longPressRow((ListView) booking.findViewById(R.id.listViewImages), 0);
		confirm();
		assertEquals(4, stored(21).images.split(",-,-,").length);
		assertTrue(booking.findViewById(R.id.rlAddImage).isEnabled());
	}

	@Test
	public void transmittedRecordIsReadOnly() throws Exception {
		TimeRecordingViewController main = launch();
		// Row 3 opens record 22, yesterday's record with status 3.
		tapRow((ListView) main.findViewById(R.id.listView), 3);
		Booking booking = follow(main, Booking.class);

		// None of the six edit rows may have a click listener, and the switch must be disabled.
		for (int id : new int[] { R.id.rlStartTime, R.id.rlEndTime, R.id.rlJobTicket, R.id.rlWagerate, R.id.rlAddStaff, R.id.rlAddImage })
			assertFalse(booking.findViewById(id).hasOnClickListeners());
		assertFalse(booking.findViewById(R.id.switch1).isEnabled());
	}
}
