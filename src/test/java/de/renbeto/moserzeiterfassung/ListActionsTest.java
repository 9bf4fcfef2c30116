/*
 * Before each test three records are stored: 31 from today, complete and with three image strings;
 * 32 from yesterday, complete and already transmitted with status 3; 33 from yesterday with
 * placeholder ticket fields. The tests act on them from the main list's long-press menus and from
 * the multi-select screen, then check the stored ids and statuses, the XML export file and the
 * mail intent. Native graphics mode lets the bitmaps behind the photo strings hold real pixels.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import de.renbeto.common.Helper;
import de.renbeto.objects.TimeRecording;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Jobs 6, 7 and 8: delete and transmit from the main list, and several records at once. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListActionsTest extends AppTest {

	/** A record that has everything a transmit needs. */
	static TimeRecording complete(int id, String date, String start, String end, String quantity) {
		// Starts from the shared record helper and adds ticket, wage rate, two keys with matching
		// employee names and a place.
		TimeRecording record = record(id, date, start, end, quantity);
		record.vouchernumber = "A-100";
		record.voucherCaption = "Dach Müller";
		record.wagerate = "Facharbeiter";
		record.wagerateNumber = "10";
		// Two comma-separated keys give two add elements in the export, one per employee.
		record.key = "hmeier, eschulz";
		record.employees = "Hans Meier, Eva Schulz";
		record.place = "Domkloster 4, 50667 Köln, Deutschland";
		return record;
	}

	/**
	 * A 20 by 10 bitmap filled with one colour, encoded to a string by the app's helper as record
	 * images are stored.
	 */
	static String photo(int color) {
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return Helper.BitMapToString(bitmap);
	}

	@Before
	public void storeRecords() throws Exception {
		// The options carry the mail receiver that the transmit test expects as the first
		// EXTRA_EMAIL address.
		Helper.SaveOptions(RuntimeEnvironment.getApplication(), new ArrayList<Integer>(Arrays.asList(2, 3, 4, 5, 6)), 30, "buero@example.org");
		// The stored quantity "01,45" is hours and minutes for 08:00 to 09:45; the export turns it
		// into decimal hours, 01.75.
		TimeRecording withPhotos = complete(31, day(0), "08:00:00", "09:45:00", "01,45");
		// The third image string is cut short and decodes to no picture.
		withPhotos.images = photo(Color.RED) + ",-,-," + photo(Color.BLUE) + ",-,-," + photo(Color.GREEN).substring(0, 40);
		TimeRecording transmitted = complete(32, day(-1), "07:00:00", "08:00:00", "01,00");
		// Status 3 marks a record as transmitted, as the transmit tests assert afterwards.
		transmitted.status = 3;
		TimeRecording incomplete = record(33, day(-1), "10:00:00", "11:00:00", "01,00");
		// With its ticket fields set to "-" this record lacks what a transmit needs.
		incomplete.vouchernumber = "-";
		incomplete.voucherCaption = "-";
		store("moser_zeiterfassung_timerecords", Arrays.asList(withPhotos, transmitted, incomplete));
	}

	static List<Integer> storedIds() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (TimeRecording record : storedRecords())
			ids.add(record.id);
		return ids;
	}

	/** Rows of the main list: [today, 31, yesterday, 33, 32]. */
	@Test
	public void longPressDeletesAndAsksFirstForTransmittedOnes() throws Exception {
		TimeRecordingViewController main = launch();
		ListView list = (ListView) main.findViewById(R.id.listView);

		// Row 3 is record 33, not yet transmitted, so the menu offers transmit or delete and
		// choice 0 removes it.
		longPressRow(list, 3);
		assertEquals("Eintrag übermitteln/löschen", dialogTitle());
		choose(0);
		assertEquals(Arrays.asList(31, 32), storedIds());

		// Row 3 is now record 32; being transmitted it gets a separate remove dialog, and
		// confirming leaves only 31, shown as two rows, the today header and the record.
		longPressRow(list, 3);
		assertEquals("Eintrag entfernen", dialogTitle());
		confirm();
		assertEquals(Arrays.asList(31), storedIds());
		assertEquals(2, rows(list).size());
	}

	static Element onlyChild(Element parent, String name) {
		return (Element) parent.getElementsByTagName(name).item(0);
	}

	@Test
	public void transmitWritesXmlAndPhotosAndMailsThemToTheReceiver() throws Exception {
		TimeRecordingViewController main = launch();
		ListView list = (ListView) main.findViewById(R.id.listView);

		// Transmitting record 33 only shows a hint: its status stays 1 and no mail starts.
		holdRow(list, 3);
		choose(1);
		assertEquals("Hinweis", dialogTitle());
		assertEquals(1, stored(33).status);
		assertTrue(shadowOf(main).getNextStartedActivity() == null);

		longPressRow(list, 1);
		choose(1);

		// The export file name is the voucher number, an underscore and the stamp the helper
		// builds from date and start time.
		String stamp = Helper.GetTimeFromString(day(0), "08:00:00");
		File xml = new File(new File(Environment.getExternalStorageDirectory(), "moser_zeiterfassung"), "A-100_" + stamp + ".xml");
		NodeList adds = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("add");
		// One add element per key, in the order of the record's key field.
		assertEquals(2, adds.getLength());
		Element first = (Element) adds.item(0);
		assertEquals("hmeier", first.getAttribute("key"));
		assertEquals("eschulz", ((Element) adds.item(1)).getAttribute("key"));
		assertEquals("01.75", first.getAttribute("quantity"));
		assertEquals("A-100", first.getAttribute("vouchernumber"));
		// The wagerate attribute carries the wage-rate number, not its caption.
		assertEquals("10", first.getAttribute("wagerate"));
		Element let = onlyChild(first, "let");
		assertEquals(Arrays.asList(day(0), "08:00:00", "09:45:00", "Domkloster 4, 50667 Köln, Deutschland"),
				Arrays.asList(let.getAttribute("carryoutdate"), let.getAttribute("startofwork"), let.getAttribute("endofwork"), let.getAttribute("comments")));
		assertEquals(1, first.getElementsByTagName("calculate").getLength());

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("buero@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The XML and two PNGs; the third image string is cut short and yields no file.
		assertEquals(3, attachments.size());
		assertEquals(Uri.fromFile(xml), attachments.get(0));
		// The first PNG may be numbered 000 or 001; the test accepts either.
		assertTrue(new File(attachments.get(1).getPath()).getName().matches("A-100_" + stamp + "_00[01].png"));
		assertTrue(new File(attachments.get(2).getPath()).exists());

		// After sending, record 31 is marked transmitted and its time text is drawn black.
		assertEquals(3, stored(31).status);
		TextView time = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textViewTime);
		assertEquals(Color.BLACK, time.getCurrentTextColor());
	}

	@Test
	public void transmitWhoseFileCannotBeWrittenSendsNothing() throws Exception {
		TimeRecording record = complete(34, day(0), "08:00:00", "09:00:00", "01,00");
		// The slash in the voucher number goes into the export file name, whose file then cannot
		// be created.
		record.vouchernumber = "2026/17";
		store("moser_zeiterfassung_timerecords", Arrays.asList(record));
		TimeRecordingViewController main = launch();

		longPressRow((ListView) main.findViewById(R.id.listView), 1);
		choose(1);

		// The toast reports the failure, no mail intent starts and the record stays at status 1.
		assertEquals("Die Exportdatei konnte nicht erstellt werden.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, stored(34).status);
	}

	@Test
	public void selectSeveralCountsDeletesAndTransmitsTheTicked() throws Exception {
		TimeRecordingViewController main = launch();
		click(main, R.id.selectJobTicket);
		SelectTimeRecords select = follow(main, SelectTimeRecords.class);
		ListView list = (ListView) select.findViewById(R.id.listView);
		TextView delete = (TextView) select.findViewById(R.id.delete);
		TextView transmit = (TextView) select.findViewById(R.id.transmit);

		turnToLandscape(select);
		// After the turn to landscape, row 1 still shows record 31 with start, end and its
		// duration in hours and minutes ahead of the ticket.
		assertEquals("08:00 - 09:45 Uhr (01 Std. 45 Min.)", rows(list).get(1).split(" A-100")[0]);

		// Rows 1 and 4 are records 31 and 32; both count for delete but only the untransmitted 31
		// counts for transmit.
		list.getAdapter().getView(1, null, list).performClick();
		list.getAdapter().getView(4, null, list).performClick();
		assertEquals("Löschen (2)", delete.getText().toString());
		assertEquals("Übermitteln (1)", transmit.getText().toString());

		// Sending mails record 31 with its three attachments, marks it transmitted and drops the
		// count from the label, the selection being cleared.
		transmit.performClick();
		Intent mail = shadowOf(select).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(3, ((ArrayList<?>) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM)).size());
		assertEquals(3, stored(31).status);
		assertEquals("Übermitteln", transmit.getText().toString());

		// Row 3 is record 33; sending it only shows the hint and it stays selected, so the
		// following delete removes just this record.
		list.getAdapter().getView(3, null, list).performClick();
		transmit.performClick();
		assertEquals("Hinweis", dialogTitle());
		assertEquals(1, stored(33).status);

		delete.performClick();
		assertEquals(Arrays.asList(31, 32), storedIds());
		list.getAdapter().getView(1, null, list).performClick();
		list.getAdapter().getView(3, null, list).performClick();
		// Both are transmitted already: transmit only hints, and the selection stays for delete.
		transmit.performClick();
		// Deleting the last two records empties the store and the screen finishes.
		delete.performClick();
		assertEquals(new ArrayList<Integer>(), storedIds());
		assertTrue(select.isFinishing());
	}
}
