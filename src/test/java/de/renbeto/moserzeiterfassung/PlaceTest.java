/*
 * Runs the place switch of the booking screen against a local address service: before each test a
 * stub process is started, its port read and the app's geocode URL preference pointed at it, with
 * one record stored for today. The tests set a GPS location on Robolectric's location manager,
 * flip the switch and poll the stored record until its place has the expected text. The stub
 * process is destroyed after each test.
 */
package de.renbeto.moserzeiterfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/** Job 5, the place: the switch asks for the device's location, then the address service (stubs/GeocodeStub). */
public class PlaceTest extends AppTest {

	Process geocoder;

	@Before
	public void startAddressService() throws Exception {
		// The first line the stub prints is read as its port; readLine blocks until that line
		// arrives, so the service is up before the preference points at it.
		geocoder = new ProcessBuilder("java", "stubs/GeocodeStub.java", "0").redirectErrorStream(true).start();
		String port = new BufferedReader(new InputStreamReader(geocoder.getInputStream())).readLine();
		// commit writes the preference synchronously, before the booking screen can read it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("geocode_url", "http://127.0.0.1:" + port + "/maps/api/geocode/json").commit();
		store("moser_zeiterfassung_timerecords", Arrays.asList(record(81, day(0), "08:00:00", "09:00:00", "01,00")));
	}

	@After
	public void stopAddressService() {
		geocoder.destroy();
	}

	static void locate(ShadowLocationManager gps, double lat, double lng) {
		// A location at the given coordinates, stamped with the current time and set as the GPS
		// provider's last known one.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Flips the switch and waits, as the user does, until the record's place is what it should be. */
	static void flipAndWait(Booking booking, String expectedPlace) throws Exception {
		booking.findViewById(R.id.switch1).performClick();
		// Polls for up to 200 rounds of 50 ms, ten seconds, running main-looper tasks so the
		// lookup's result can land; it never fails by itself, the callers' assertions do.
		for (int i = 0; i < 200 && !expectedPlace.equals(stored(81).place); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// One more idle runs what was posted after the place was stored, so the views are current
		// for the assertions.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void switchOnStoresTheAddressOfTheDevicesLocation() throws Exception {
		Booking booking = BookingTest.openFirstRecord();
		ShadowLocationManager gps = shadowOf((LocationManager) booking.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TextView label = (TextView) booking.findViewById(R.id.location);

		locate(gps, 50.9410, 6.9580);
		flipAndWait(booking, "Domkloster 4, 50667 Köln, Deutschland");
		assertEquals("Domkloster 4, 50667 Köln, Deutschland", label.getText().toString());
		// The coordinates are stored as the doubles print, 50.9410 becoming 50.941.
		assertEquals("50.941,6.958", stored(81).placeLatLng);

		// Flipping again switches off and clears both place and coordinates.
		flipAndWait(booking, "");
		assertEquals("", stored(81).placeLatLng);

		// A second location shows the address is looked up anew rather than kept.
		locate(gps, 50.7370, 7.0980);
		flipAndWait(booking, "Münsterplatz 1, 53111 Bonn, Deutschland");
		assertEquals("Münsterplatz 1, 53111 Bonn, Deutschland", label.getText().toString());
		assertEquals("50.737,7.098", stored(81).placeLatLng);
	}

	@Test
	public void withoutALocationThePromptShowsAndTheSwitchGoesOff() throws Exception {
		Booking booking = BookingTest.openFirstRecord();
		shadowOf((LocationManager) booking.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// No location is set, so no address can arrive; the loop below then waits up to 100 rounds
		// of 50 ms for the GPS prompt.
		flipAndWait(booking, "");
		for (int i = 0; i < 100 && !"GPS aktivieren:".equals(dialogTitle()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}

		assertEquals("GPS aktivieren:", dialogTitle());
		// Once the prompt shows, the switch has gone back off.
		assertFalse(((Switch) booking.findViewById(R.id.switch1)).isChecked());
	}
}
