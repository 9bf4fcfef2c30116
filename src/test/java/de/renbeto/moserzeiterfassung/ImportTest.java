/*
 * Checks that an export file handed to the main screen with a VIEW intent fills the stored ticket,
 * wage-rate and employee lists. The same XML resource is fed plain, as a zip with one entry and
 * gzipped, each served through Robolectric's content resolver under a content URI. A second import
 * of identical tickets has to be refused with a dialog and leave the stored lists as they were.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;

import de.renbeto.objects.Employee;
import de.renbeto.objects.JobTicket;
import de.renbeto.objects.Wagerate;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 9: an export file opened with the app (VIEW on the launcher) imports the master data. */
public class ImportTest extends AppTest {

	static byte[] exportXml() throws Exception {
		return IOUtils.toByteArray(ImportTest.class.getResourceAsStream("/import/export.xml"));
	}

	/**
	 * The entry is closed together with the stream, and only after close has written the zip's
	 * trailing records is the byte array a complete archive.
	 */
	static byte[] zipped(byte[] xml) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("export.xml"));
			zip.write(xml);
		}
		return bytes.toByteArray();
	}

	/**
	 * Closing the gzip stream writes its trailer, so the bytes are taken only after the try block.
	 */
	static byte[] gzipped(byte[] xml) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(xml);
		}
		return bytes.toByteArray();
	}

	/** Opens the file with the app, served through the content resolver as a mail app serves it. */
	static TimeRecordingViewController open(final byte[] file, String name) {
		// Each call registers its own URI by name, and the supplier hands out a new stream every
		// time it is asked.
		Uri uri = Uri.parse("content://mail.attachments/" + name);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file));
		// setClassName aims the VIEW intent at the main screen directly instead of having it
		// resolved.
		Intent view = new Intent(Intent.ACTION_VIEW, uri)
				.setClassName(RuntimeEnvironment.getApplication(), TimeRecordingViewController.class.getName());
		return show(TimeRecordingViewController.class, view);
	}

	static List<JobTicket> tickets() throws Exception {
		return read("moser_zeiterfassung_jobtickets", new TypeToken<ArrayList<JobTicket>>() {}.getType());
	}

	@Test
	public void importsEachFileFormIntoTheAdministrationLists() throws Exception {
		byte[] xml = exportXml();
		byte[][] forms = { xml, zipped(xml), gzipped(xml) };
		for (byte[] form : forms) {
			for (String name : new String[] { "jobtickets", "wagerate", "employee" })
				new File(Environment.getExternalStorageDirectory(), "moser_zeiterfassung/moser_zeiterfassung_" + name + ".txt").delete();
			TimeRecordingViewController main = open(form, "export");

			// Expected values come from the export resource: two tickets, one wage rate and two
			// employees.
			assertEquals("A-100", tickets().get(0).vouchernumber);
			assertEquals("Köln", tickets().get(0).city);
			assertEquals(2, tickets().size());
			List<Wagerate> wagerates = read("moser_zeiterfassung_wagerate", new TypeToken<ArrayList<Wagerate>>() {}.getType());
			assertEquals(1, wagerates.size());
			assertEquals("Facharbeiter", wagerates.get(0).wagerate);
			List<Employee> employees = read("moser_zeiterfassung_employee", new TypeToken<ArrayList<Employee>>() {}.getType());
			assertEquals("hmeier", employees.get(0).key);
			assertEquals(2, employees.size());

			// The imported tickets must also appear as two rows in the ticket list under
			// Administration.
			AdministrationViewController admin = administration(main);
			press(admin, "Arbeitszettel");
			JobTicketViewController ticketList = follow(admin, JobTicketViewController.class);
			assertEquals(2, rows((ListView) ticketList.findViewById(R.id.listView)).size());
		}
	}

	@Test
	public void secondImportOfTheSameTicketsIsRefused() throws Exception {
		open(zipped(exportXml()), "first");
		// No dialog after the first import marks it as accepted.
		assertNull(dialogTitle());

		open(zipped(exportXml()), "again");

		// The second open, under another name, carries the same tickets and is refused; two
		// tickets and two employees show nothing was added.
		assertEquals("Import fehlgeschlagen", dialogTitle());
		assertEquals(2, tickets().size());
		assertEquals(2, ((List<?>) read("moser_zeiterfassung_employee", new TypeToken<ArrayList<Employee>>() {}.getType())).size());
	}
}
