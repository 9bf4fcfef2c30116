package de.renbeto.moserzeiterfassung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.common.Common;
import de.renbeto.common.Helper;
import de.renbeto.objects.TimeRecording;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Helpers that play the user's and Android's part for the screen tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void resetProcessState() {
		// Common's static fields live as long as the process; each test starts a new one.
		Common.changeCurrTimeRecord = false;
		Common.changeCurrTimeRecordStartTime = false;
		Common.changeCurrTimeRecordEndTime = false;
		Common.currentMillis = 99;
		Common.jobTicketContainsCoreData = false;
		Common.currentImages = "";
		Common.currentCarryOutDate = Calendar.getInstance();
		controllers.clear();
	}

	private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<Activity, ActivityController<?>>();

	/** Builds and shows an activity, keeping its controller for comeBack. */
	static <T extends Activity> T show(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Opens the app as the launcher does. */
	static TimeRecordingViewController launch() {
		return show(TimeRecordingViewController.class, AppStart.launcherIntent());
	}

	/** The menu of the time-recording screen. */
	static MainActivity menu(TimeRecordingViewController main) {
		click(main, R.id.menu);
		return follow(main, MainActivity.class);
	}

	/** Menu → Administration. */
	static AdministrationViewController administration(TimeRecordingViewController main) {
		MainActivity menu = menu(main);
		press(menu, "Administration");
		return follow(menu, AdministrationViewController.class);
	}

	/** Builds and shows the activity that the given one started last. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		return show(expected, intent);
	}

	/** Returns to an activity that another one covered: stop, restart, resume, as Android does. */
	static void comeBack(Activity activity) {
		controllers.get(activity).pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Leaves an activity for good, as Android ends it: pause, stop, destroy. */
	static void close(Activity activity) {
		controllers.get(activity).pause().stop().destroy();
	}

	/** Turns the device to landscape; the activity handles the change itself (manifest configChanges). */
	static void turnToLandscape(Activity activity) {
		RuntimeEnvironment.setQualifiers("+land");
		controllers.get(activity).configurationChange();
		ShadowLooper.idleMainLooper();
	}

	/** Hands the finished activity's result to the one that asked for it. */
	static void returnResult(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String typed(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the visible view that shows this text, as a finger on a button would. */
	static void press(Activity activity, String label) {
		View view = find(activity.getWindow().getDecorView(), label);
		if (view == null)
			throw new AssertionError("no view shows " + label);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View find(View view, String label) {
		if (view instanceof android.widget.TextView && label.equals(((android.widget.TextView) view).getText().toString()))
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	static void tapRow(ListView list, int position) {
		list.getOnItemClickListener().onItemClick(list, null, position, position);
		ShadowLooper.idleMainLooper();
	}

	static void longPressRow(ListView list, int position) {
		AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
		listener.onItemLongClick(list, null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Holds a finger on the row until its long press fires, then lifts it, as a user does. */
	static void holdRow(ListView list, int position) {
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The list checks for a tap first and then for a long press, each after its own delay.
		for (int held = 0; held <= ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout(); held += 50)
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogTitle() {
		AlertDialog dialog = dialog();
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	/** Chooses an entry of the latest list dialog ("Löschen", "Übermitteln"). */
	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	static void confirm() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void store(String name, Object data) throws Exception {
		Helper.UpdateData(name, new Gson().toJson(data), RuntimeEnvironment.getApplication());
	}

	static <T> T read(String name, Type type) throws Exception {
		return new Gson().fromJson(Helper.ReadData(name, RuntimeEnvironment.getApplication()), type);
	}

	static List<TimeRecording> storedRecords() throws Exception {
		Type type = new TypeToken<ArrayList<TimeRecording>>() {}.getType();
		File file = new File(Environment.getExternalStorageDirectory(), "moser_zeiterfassung/moser_zeiterfassung_timerecords.txt");
		List<TimeRecording> records = file.exists() ? AppTest.<List<TimeRecording>>read("moser_zeiterfassung_timerecords", type) : null;
		return records == null ? new ArrayList<TimeRecording>() : records;
	}

	/** The stored record with this id. */
	static TimeRecording stored(int id) throws Exception {
		for (TimeRecording record : storedRecords())
			if (record.id == id)
				return record;
		throw new AssertionError("no record " + id);
	}

	static TimeRecording record(int id, String date, String start, String end, String quantity) {
		TimeRecording record = new TimeRecording();
		record.id = id;
		record.carryoutdate = date;
		record.startofwork = start;
		record.endofwork = end;
		record.quantity = quantity;
		return record;
	}

	/** dd.MM.yyyy of today moved by the given days. */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return String.format("%02d.%02d.%04d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
	}

	/** The texts a list shows, row by row, as its adapter gives them. */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			texts.add(text(list.getAdapter().getView(i, null, list)));
		return texts;
	}

	static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof android.widget.TextView)
			out.append(((android.widget.TextView) view).getText()).append(' ');
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), out);
	}
}
