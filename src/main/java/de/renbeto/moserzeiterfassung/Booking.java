/*
 * Shows and edits one time record: its start and end, job ticket, wage rate, employees, photos and
 * location. onCreate reads the stored record list, the running record and the last record as JSON
 * through Helper and Gson. It then picks the record to edit, either by the id passed in the intent
 * or the running record, and derives the start and end Calendars from the record's date, start
 * time and quantity. Every edit, whether from the picker buttons, sub-activity results, the place
 * switch or the long-click menus, changes currentTimeRecord and then calls SaveCurrentTimeRecord
 * followed by SaveLastRecord. Edits to the running record are reported through static Common
 * fields, while stored records are written back into the full list. Photos live in the record as
 * Base64 PNG strings joined by ",-,-,", and the location comes from MyLocation followed by an
 * asynchronous reverse-geocoding request.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.adapter.CustomDatePicker;
import de.renbeto.adapter.CustomTimePicker;
import de.renbeto.common.Common;
import de.renbeto.common.Helper;
import de.renbeto.objects.Employee;
import de.renbeto.objects.TimeRecording;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Booking  extends Activity {

	CustomTimePicker timeStart;
	CustomTimePicker timeEnd;

	CustomDatePicker dateStart;

	Button setDateTimeStart;
	Button setDateTimeEnd;

	RelativeLayout rlDatePickerStart;
	RelativeLayout rlDatePickerEnd;

	RelativeLayout rlStartTime;
	RelativeLayout rlEndTime;

	RelativeLayout rlJobTicket;

	ScrollView scrollView;
	RelativeLayout rlWagerate;
	RelativeLayout rlLocation;
	RelativeLayout rlAddImage;
	RelativeLayout rlAddStaff;

	TextView tvAddImage;

	TextView tvWagerate;

	TextView startTime;
	TextView endTime;

	TextView jobTicket;
	TextView location;
	Switch switchPlace;

	ListView listViewStaff;
	ListView listViewImages;

	MyLocation myLocation;

	/**
	 * Displayed start and end instants. cEndTime is derived as the start plus the record's
	 * quantity, and both picker buttons rewrite it.
	 */
	Calendar cStartTime;
	Calendar cEndTime;

	/**
	 * Set to true by the start time picker's change listener and reset to false whenever a picker
	 * panel is closed.
	 */
	boolean initStartTime = false;
	boolean initEndTime = false;

	/**
	 * Written only by getLocationInfo's onPostExecute, which runs asynchronously. Code that reads
	 * it right after GetCurrentLocation sees the previous value, which is "" on first use.
	 */
	String locationStr = "";

	/**
	 * Each adapter copies the list reference when it is built, so FillEmployeeList and
	 * FillImageList build a new list and then a new adapter every time.
	 */
	ArrayList<Employee> employeeList;
	ArrayList<Bitmap> imageList;

	ListAdapterEmployee adapter;
	ListAdapterImages adapterImages;

	public static Uri fileUri = null;
	/**
	 * Request codes that onActivityResult switches on.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int PICK_FROM_GALLERY = 2;
	private static final int PICK_WAGERATE = 3;
	private static final int PICK_EMPLOYEE = 4;
	private static final int PICK_JOBTICKET = 5;

	/**
	 * Static, so they are shared by every Booking instance. getResizedBitmap writes roughBitmap
	 * and resizedBitmap, StringToBitMap writes bitmap, and the image adapter writes currentBitmap.
	 */
	static Bitmap currentBitmap;
	static Bitmap roughBitmap;
	static Bitmap resizedBitmap;
	static Bitmap bitmap;

	int CURR_IMG = 0;
	/**
	 * Id taken from the intent extra "currTimeRecID". It decides which record is edited and
	 * whether SaveCurrentTimeRecord writes anything.
	 */
	int CURR_TIME_REC;

	/**
	 * Copied from the intent, or false, and handed to Common.changeCurrTimeRecord in
	 * onBackPressed.
	 */
	public boolean changeCurrTimeRecord = false;

	private int action_down_x = 0;
	private int action_up_x = 0;

	private int difference = 0;

	/**
	 * The whole persisted list. Saving replaces the entry with the edited record's id and writes
	 * the entire list again.
	 */
	ArrayList<TimeRecording> timeRecords = new ArrayList<>();

	TimeRecording lastRecord = new TimeRecording();
	TimeRecording currRecord = new TimeRecording();
	/**
	 * The record being edited. For a stored record this is the same object as the list element, so
	 * edits change that element in place.
	 */
	TimeRecording currentTimeRecord = new TimeRecording();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_view_controller);

		scrollView = (ScrollView) findViewById(R.id.scrollView);

		startTime = (TextView) findViewById(R.id.startTime);
		endTime = (TextView) findViewById(R.id.endTime);

		// Has to exist before GetCurrentLocation can be called further down in onCreate.
		myLocation = new MyLocation(Booking.this);

		// The intent must carry extras that include "currTimeRecID", otherwise getExtras() yields
		// nothing to read from.
		CURR_TIME_REC = getIntent().getExtras().getInt("currTimeRecID");
		String timeRecordJsonStr = null, timeRecordJsonStrLastRecord = null, timeRecordJsonStrCurrRecord = null;

		try {
			timeRecordJsonStr = Helper.ReadData("moser_zeiterfassung_timerecords", Booking.this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Both reads share one try block. If reading the running record throws, the last record is
		// not read either, and both stay null.
		try {
			timeRecordJsonStrCurrRecord = Helper.ReadData("moser_zeiterfassung_curr_record", Booking.this);
			timeRecordJsonStrLastRecord = Helper.ReadData("moser_zeiterfassung_last_record", Booking.this);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Gson returns null for a null string, so a failed read leaves the matching value null;
		// the record list is then empty.
		Type type = new TypeToken<ArrayList<TimeRecording>>(){}.getType();
		timeRecords = new Gson().fromJson(timeRecordJsonStr, type);
		if (timeRecords == null)
			timeRecords = new ArrayList<TimeRecording>();

		lastRecord = new Gson().fromJson(timeRecordJsonStrLastRecord, TimeRecording.class);

		// A job ticket that no longer exists is replaced by "-". That is the placeholder the label
		// logic below treats as "no ticket".
		if (lastRecord != null && Helper.jobTicketExist(Booking.this, lastRecord.vouchernumber) == false) {
			lastRecord.voucherCaption = "-";
			lastRecord.vouchernumber = "-";
		}

		// Can be null when nothing is stored. The running-record branch below dereferences it, so
		// that path relies on a stored running record.
		currRecord = new Gson().fromJson(timeRecordJsonStrCurrRecord, TimeRecording.class);

		// the id 111111191 marks the currently running time record
		if (CURR_TIME_REC != 111111191) {
			Common.changeCurrTimeRecord = false;

			// No break, so the last matching id wins. If no id matches, currentTimeRecord stays
			// the fresh TimeRecording from its field initializer.
			for (int i = 0; i < timeRecords.size(); i++) {
				if (CURR_TIME_REC == timeRecords.get(i).id) {
					currentTimeRecord = timeRecords.get(i);
				}
			}
		}
		else {
			if (Helper.jobTicketExist(Booking.this, currRecord.vouchernumber) == false) {
				currRecord.voucherCaption = "-";
				currRecord.vouchernumber = "-";
			}

			currentTimeRecord = currRecord;
			// The running record's images are kept in Common.currentImages, which onBackPressed
			// refreshes, so added photos survive leaving and reopening the screen.
			currentTimeRecord.images = Common.currentImages;
		}

		// Builds a "dd.MM.yyyy HH:mm:ss" string. For example, start "07:30:00" with quantity
		// "08,15" gives an end of 15:45.
		getStartEndTime(String.format("%s %s", currentTimeRecord.carryoutdate, currentTimeRecord.startofwork), currentTimeRecord.quantity, currentTimeRecord.endofwork);

		// Calendar months are zero-based, hence the +1. The year prints with four digits.
		startTime.setText((String.format("%02d.%02d.%02d %02d:%02d Uhr",
				cStartTime.get(Calendar.DAY_OF_MONTH), cStartTime.get(Calendar.MONTH) + 1, cStartTime.get(Calendar.YEAR), cStartTime.get(Calendar.HOUR_OF_DAY), cStartTime.get(Calendar.MINUTE))));
		endTime.setText((String.format("%02d:%02d Uhr", cEndTime.get(Calendar.HOUR_OF_DAY), cEndTime.get(Calendar.MINUTE))));

		tvWagerate = (TextView) findViewById(R.id.wagerate);
		tvAddImage = (TextView) findViewById(R.id.tvAddImage);
		jobTicket = (TextView) findViewById(R.id.jobticket);
		location = (TextView) findViewById(R.id.location);

		jobTicket.setText("Arbeitszettel");

		// Any value other than "-" replaces the default "Arbeitszettel" label with "number
		// (caption)".
		if (currentTimeRecord.vouchernumber.equals("-") == false) {
			jobTicket.setText(String.format("%s (%s)", currentTimeRecord.vouchernumber, currentTimeRecord.voucherCaption));
		}

		// Empty or "0" wage rates leave the layout's default text in place.
		if (currentTimeRecord.wagerate != null && currentTimeRecord.wagerate.equals("") == false && currentTimeRecord.wagerate.equals("0") == false) {
			tvWagerate.setText(currentTimeRecord.wagerate);
		}

		if (getIntent().hasExtra("changeCurrTimeRecord")) {
			changeCurrTimeRecord = getIntent().getExtras().getBoolean("changeCurrTimeRecord");
		}
		else {
			changeCurrTimeRecord = false;
		}

		listViewStaff = (ListView) findViewById(R.id.listViewStaff);
		// Stays hidden until FillEmployeeList finds at least one matching employee.
		listViewStaff.setVisibility(ListView.GONE);

		rlAddStaff = (RelativeLayout) findViewById(R.id.rlAddStaff);
		// records with status 3 cannot be edited
		if (currentTimeRecord.status != 3) {
			rlAddStaff.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the record's current key string to SelectEmployee. The reply comes
					// back in onActivityResult under PICK_EMPLOYEE.
					Intent intent = new Intent(new Intent(Booking.this, SelectEmployee.class));
					intent.putExtra("key", currentTimeRecord.key);
					startActivityForResult(intent, PICK_EMPLOYEE);
				}
			});
		}
		// Needs listViewStaff to be assigned above, because it attaches the adapter and the
		// long-click menu to it.
		FillEmployeeList();

		rlAddImage = (RelativeLayout) findViewById(R.id.rlAddImage);
		if (currentTimeRecord.status != 3) {
			rlAddImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TakePicture();
				}
			});
		}
		// FillImageList ends in EnableAddImage, which uses tvAddImage and rlAddImage, so both are
		// looked up before this call.
		listViewImages = (ListView) findViewById(R.id.listViewImages);
		FillImageList();

		rlLocation = (RelativeLayout) findViewById(R.id.rlLocation);

		rlDatePickerStart = (RelativeLayout) findViewById(R.id.rlDateTimePickerStart);
		setDateTimeStart = (Button) findViewById(R.id.setStartDateTime);
		// Runs only after onCreate has finished, so rlStartTime, dateStart and timeStart, which
		// are assigned further down, are available by then.
		setDateTimeStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copies the chosen date and time into the start Calendar.
				cStartTime.set(Calendar.YEAR, dateStart.getYear());
				cStartTime.set(Calendar.MONTH, dateStart.getMonth());
				cStartTime.set(Calendar.DAY_OF_MONTH, dateStart.getDayOfMonth());
				cStartTime.set(Calendar.HOUR_OF_DAY, timeStart.getCurrentHour());
				cStartTime.set(Calendar.MINUTE, timeStart.getCurrentMinute());

				// Moves the end onto the start's day while keeping the end's hour and minute.
				cEndTime.set(Calendar.YEAR, cStartTime.get(Calendar.YEAR));
				cEndTime.set(Calendar.MONTH, cStartTime.get(Calendar.MONTH));
				cEndTime.set(Calendar.DAY_OF_MONTH, dateStart.getDayOfMonth());

				// If the end now falls before the start, the end's date is set again. If it is
				// still earlier, its hour and minute are copied from the start. Example: start
				// 14:00 and end 09:00 gives end 14:00 and quantity "00,00", which triggers the
				// alert further down.
				if (cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis() < 0) {
					cEndTime.set(Calendar.YEAR, cStartTime.get(Calendar.YEAR));
					cEndTime.set(Calendar.MONTH, cStartTime.get(Calendar.MONTH));
					cEndTime.set(Calendar.DAY_OF_MONTH, dateStart.getDayOfMonth());

					// The end label is left alone for the running record.
					if (Booking.this.CURR_TIME_REC != 111111191) {
						endTime.setText(String.format("%02d:%02d Uhr", cEndTime.get(Calendar.HOUR_OF_DAY), cEndTime.get(Calendar.MINUTE)));
					}

					if (cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis() < 0) {
						cEndTime.set(Calendar.HOUR_OF_DAY, cStartTime.get(Calendar.HOUR_OF_DAY));
						cEndTime.set(Calendar.MINUTE, cStartTime.get(Calendar.MINUTE));

						if (Booking.this.CURR_TIME_REC != 111111191) {
							endTime.setText(String.format("%02d:%02d Uhr", cEndTime.get(Calendar.HOUR_OF_DAY), cEndTime.get(Calendar.MINUTE)));
						}

						currentTimeRecord.quantity = getCurrentTimeFromMillis(cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis());
					}
					else {
						currentTimeRecord.quantity = getCurrentTimeFromMillis(cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis());
					}

					currentTimeRecord.endofwork = String.format("%02d:%02d:%02d", cEndTime.get(Calendar.HOUR_OF_DAY), cEndTime.get(Calendar.MINUTE), 0);
				}
				else {
					// A running record whose end label still shows "--:--" has no end yet. The
					// elapsed time from the new start to now goes to Common.currentMillis instead
					// of the quantity.
					if (Booking.this.CURR_TIME_REC == 111111191) {
						if (endTime.getText().toString().contains("--:--")) {
							final Calendar c = Calendar.getInstance();
							Common.currentMillis = (c.getTimeInMillis() - cStartTime.getTimeInMillis());
						}
						else {
							currentTimeRecord.quantity = getCurrentTimeFromMillis(cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis());
						}
					}
					else {
						currentTimeRecord.quantity = getCurrentTimeFromMillis(cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis());
					}
				}

				startTime.setText((String.format("%02d.%02d.%02d %02d:%02d Uhr",
						cStartTime.get(Calendar.DAY_OF_MONTH), cStartTime.get(Calendar.MONTH) + 1, cStartTime.get(Calendar.YEAR), cStartTime.get(Calendar.HOUR_OF_DAY), cStartTime.get(Calendar.MINUTE))));

				// Stored as "HH:mm:00" and "dd.MM.yyyy", the same shapes getStartEndTime parses.
				currentTimeRecord.startofwork = String.format("%02d:%02d:%02d", cStartTime.get(Calendar.HOUR_OF_DAY), cStartTime.get(Calendar.MINUTE), 0);
				currentTimeRecord.carryoutdate = String.format("%02d.%02d.%02d", cStartTime.get(Calendar.DAY_OF_MONTH), cStartTime.get(Calendar.MONTH) + 1, cStartTime.get(Calendar.YEAR));

				// Common.currentCarryOutDate is given the cStartTime object itself, so later
				// changes to cStartTime are visible through it.
				if (Booking.this.CURR_TIME_REC == 111111191) {
					Common.changeCurrTimeRecordStartTime = true;
					Common.currentCarryOutDate = cStartTime;
				}

				// Warns only about a zero span: quantity "00,00", no minus sign, and an end that
				// is set. A negative span such as -30 minutes formats as "00,-30" and is excluded
				// by the "-" test.
				if (currentTimeRecord.quantity.contains("00,00") == true && currentTimeRecord.quantity.contains("-") == false && endTime.getText().toString().contains("--:--") == false) {
					AlertDialog alertDialog = new AlertDialog.Builder(Booking.this).create();
					alertDialog.setTitle("Start- und Endzeit identisch");
					alertDialog.setMessage("Die von Ihnen angegebene Start- und Endzeit sind identisch. Bitte wählen Sie ein Datum aus.");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					alertDialog.show();
				}

				// For the running record only SaveLastRecord writes anything.
				// SaveCurrentTimeRecord skips the list in that case.
				try {
					SaveCurrentTimeRecord();
					SaveLastRecord();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Resets the toggle tag so the next tap on the start row opens the panel again.
				rlStartTime.setTag(0);

				initStartTime = false;
				rlDatePickerStart.setVisibility(View.GONE);
			}
		});

		setDateTimeEnd = (Button) findViewById(R.id.setEndDateTime);
		setDateTimeEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The end takes the picker's hour and minute on the start's date; the end picker
				// has no date.
				cEndTime.set(Calendar.HOUR_OF_DAY, timeEnd.getCurrentHour());
				cEndTime.set(Calendar.MINUTE, timeEnd.getCurrentMinute());

				cEndTime.set(Calendar.YEAR, cStartTime.get(Calendar.YEAR));
				cEndTime.set(Calendar.MONTH, cStartTime.get(Calendar.MONTH));
				cEndTime.set(Calendar.DAY_OF_MONTH, cStartTime.get(Calendar.DAY_OF_MONTH));

				// If the end precedes the start, the start is moved onto the end. Example: start
				// 10:00 and end 08:00 moves the start to 08:00, gives quantity "00,00" and shows
				// the alert.
				if (cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis() < 0) {
					cStartTime.set(Calendar.YEAR, cEndTime.get(Calendar.YEAR));
					cStartTime.set(Calendar.MONTH, cEndTime.get(Calendar.MONTH));
					cStartTime.set(Calendar.HOUR_OF_DAY, cEndTime.get(Calendar.HOUR_OF_DAY));
					cStartTime.set(Calendar.MINUTE, cEndTime.get(Calendar.MINUTE));
					cStartTime.set(Calendar.DAY_OF_MONTH, cEndTime.get(Calendar.DAY_OF_MONTH));

					// The label takes its hour and minute from cEndTime, which equal the start's
					// values at this point.
					startTime.setText(String.format("%02d.%02d.%02d %02d:%02d Uhr",
							cStartTime.get(Calendar.DAY_OF_MONTH), cStartTime.get(Calendar.MONTH) + 1, cStartTime.get(Calendar.YEAR), cEndTime.get(Calendar.HOUR_OF_DAY), cEndTime.get(Calendar.MINUTE)));

					currentTimeRecord.carryoutdate = String.format("%02d.%02d.%02d", cStartTime.get(Calendar.DAY_OF_MONTH), cStartTime.get(Calendar.MONTH) + 1, cStartTime.get(Calendar.YEAR));

					if (cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis() < 0) {
						cStartTime.set(Calendar.HOUR_OF_DAY, cEndTime.get(Calendar.HOUR_OF_DAY));
						cStartTime.set(Calendar.MINUTE, cEndTime.get(Calendar.MINUTE));

						startTime.setText(String.format("%02d.%02d.%02d %02d:%02d Uhr",
								cStartTime.get(Calendar.DAY_OF_MONTH), cStartTime.get(Calendar.MONTH) + 1, cStartTime.get(Calendar.YEAR), cEndTime.get(Calendar.HOUR_OF_DAY), cEndTime.get(Calendar.MINUTE)));

						currentTimeRecord.carryoutdate = String.format("%02d.%02d.%02d", cStartTime.get(Calendar.DAY_OF_MONTH), cStartTime.get(Calendar.MONTH) + 1, cStartTime.get(Calendar.YEAR));

						currentTimeRecord.quantity = getCurrentTimeFromMillis(cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis());
					}
					else {
						currentTimeRecord.quantity = getCurrentTimeFromMillis(cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis());
					}

					currentTimeRecord.startofwork = String.format("%02d:%02d:%02d", cStartTime.get(Calendar.HOUR_OF_DAY), cStartTime.get(Calendar.MINUTE), 0);
				}
				else {
					currentTimeRecord.quantity = getCurrentTimeFromMillis(cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis());
				}

				endTime.setText((String.format("%02d:%02d Uhr", cEndTime.get(Calendar.HOUR_OF_DAY), cEndTime.get(Calendar.MINUTE))));

				currentTimeRecord.endofwork = String.format("%02d:%02d:%02d", cEndTime.get(Calendar.HOUR_OF_DAY), cEndTime.get(Calendar.MINUTE), 0);

				// For the running record the change is reported through Common by setting
				// currentMillis to 99 and raising the end-time flag.
				if (Booking.this.CURR_TIME_REC == 111111191) {
					Common.currentMillis = 99;
					Common.changeCurrTimeRecordEndTime = true;
				}

				if (currentTimeRecord.quantity.contains("00,00") == true && currentTimeRecord.quantity.contains("-") == false && endTime.getText().toString().contains("--:--") == false) {
					AlertDialog alertDialog = new AlertDialog.Builder(Booking.this).create();
					alertDialog.setTitle("Start- und Endzeit identisch");
					alertDialog.setMessage("Die von Ihnen angegebene Start- und Endzeit sind identisch. Bitte wählen Sie ein Datum aus.");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

					alertDialog.show();
				}

				try {
					SaveCurrentTimeRecord();
					SaveLastRecord();
				} catch (IOException e) {
					e.printStackTrace();
				}

				rlEndTime.setTag(0);

				initEndTime = false;
				rlDatePickerEnd.setVisibility(View.GONE);
			}
		});

		dateStart = (CustomDatePicker) findViewById(R.id.datePickerStart);
		dateStart.init(cStartTime.get(Calendar.YEAR),
				cStartTime.get(Calendar.MONTH) + 1,
				cStartTime.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

					}
				});

		timeStart = (CustomTimePicker) findViewById(R.id.timePickerStart);
		timeStart.setIs24HourView(true);
		// Marks the first time change after the panel opens. Closing the panel resets the flag.
		timeStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (initStartTime == false) {
					initStartTime = true;
				}
			}
		});

		rlDatePickerEnd = (RelativeLayout) findViewById(R.id.rlDateTimePickerEnd);

		timeEnd = (CustomTimePicker) findViewById(R.id.timePickerEnd);
		timeEnd.setIs24HourView(true);
		timeEnd.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

			}
		});

		// The tag holds 0 while the picker panel is closed and 1 while it is open. A tap toggles
		// it.
		rlStartTime = (RelativeLayout) findViewById(R.id.rlStartTime);
		rlStartTime.setTag(0);
		if (currentTimeRecord.status != 3) {
			rlStartTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rlStartTime.getTag().equals(1) == true) {
						rlStartTime.setTag(0);

						initStartTime = false;
						rlDatePickerStart.setVisibility(View.GONE);
					}
					else {
						// Opening one panel closes the other, so at most one picker panel is
						// visible at a time.
						if (rlEndTime.getTag().equals(1) == true) {
							rlEndTime.setTag(0);

							initEndTime = false;
							rlDatePickerEnd.setVisibility(View.GONE);
						}

						rlStartTime.setTag(1);

						// Reloads the pickers from cStartTime on every opening, so values changed
						// without pressing the set button are discarded.
						dateStart.updateDate(cStartTime.get(Calendar.YEAR), cStartTime.get(Calendar.MONTH), cStartTime.get(Calendar.DAY_OF_MONTH));

						timeStart.setCurrentHour(cStartTime.get(Calendar.HOUR_OF_DAY));
						timeStart.setCurrentMinute(cStartTime.get(Calendar.MINUTE));

						rlDatePickerStart.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		rlEndTime = (RelativeLayout) findViewById(R.id.rlEndTime);
		rlEndTime.setTag(0);
		if (currentTimeRecord.status != 3) {
			rlEndTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (rlEndTime.getTag().equals(1) == true) {
						rlEndTime.setTag(0);

						initEndTime = false;
						rlDatePickerEnd.setVisibility(View.GONE);
					}
					else {
						if (rlStartTime.getTag().equals(1) == true) {
							rlStartTime.setTag(0);

							initStartTime = false;
							rlDatePickerStart.setVisibility(View.GONE);
						}

						rlEndTime.setTag(1);

						// Only hour and minute are loaded, because the end's date always follows
						// the start.
						timeEnd.setCurrentHour(cEndTime.get(Calendar.HOUR_OF_DAY));
						timeEnd.setCurrentMinute(cEndTime.get(Calendar.MINUTE));

						rlDatePickerEnd.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		rlJobTicket = (RelativeLayout) findViewById(R.id.rlJobTicket);
		if (currentTimeRecord.status != 3) {
			rlJobTicket.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The chosen ticket comes back in onActivityResult under PICK_JOBTICKET.
					startActivityForResult(new Intent(Booking.this, SelectJobTicket.class), PICK_JOBTICKET);
				}
			});
		}

		rlWagerate = (RelativeLayout) findViewById(R.id.rlWagerate);
		if (currentTimeRecord.status != 3) {
			rlWagerate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivityForResult(new Intent(Booking.this, SelectWagerate.class), PICK_WAGERATE);
				}
			});
		}

		// Starts disabled and is enabled below only for records that are not status 3, so those
		// records show the switch read-only.
		switchPlace = (Switch) findViewById(R.id.switch1);
		switchPlace.setEnabled(false);

		// A record that already has a place starts a new lookup. The text set here is
		// locationStr's current value, and the geocoding callback later replaces both the text and
		// the place.
		if (currentTimeRecord.place != null && currentTimeRecord.place.equals("") == false) {
			try {
				GetCurrentLocation();
				location.setText(locationStr);
				location.setTextColor(Color.BLACK);

				currentTimeRecord.place = location.getText().toString();

				// The switch is checked unless the label shows the placeholder "Straße, Ort".
				if (location.getText().equals("Straße, Ort") == false) {
					switchPlace.setChecked(true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (currentTimeRecord.status != 3) {
			switchPlace.setEnabled(true);

			switchPlace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					// Checking starts a lookup and saves right away. Unchecking clears place and
					// placeLatLng and greys a non-placeholder label.
					if (isChecked) {
						try {
							GetCurrentLocation();
							location.setText(locationStr);
							location.setTextColor(Color.BLACK);

							currentTimeRecord.place = location.getText().toString();

							try {
								SaveCurrentTimeRecord();
								SaveLastRecord();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else {
						if (location.getText().toString().equals("Straße, Ort") == false) {
							location.setTextColor(getResources().getColor(R.color.moser_dark_grey));
						}

						currentTimeRecord.place = "";
						currentTimeRecord.placeLatLng = "";

						try {
							SaveCurrentTimeRecord();
							SaveLastRecord();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

		// The condition accepts either extra, but both are read, so a caller passing one must pass
		// both. The labels become the substrings from index 7 and index 5.
		if (getIntent().hasExtra("startTime") == true || getIntent().hasExtra("endTime") == true) {
			startTime.setText(getIntent().getExtras().getString("startTime").substring(7));
			endTime.setText(getIntent().getExtras().getString("endTime").substring(5));
		}

		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Offers to open the system location settings. MyLocation calls it when no usable fix was
	 * found.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Booking.this);
		alertDialog.setTitle("GPS aktivieren:");
		alertDialog.setMessage("GPS ist nicht aktiviert. Zum Standort-Menü wechseln, um GPS zu aktivieren?");

		alertDialog.setPositiveButton("Einstellungen",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});

		alertDialog.setNegativeButton("Abbrechen",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alertDialog.show();
	}

	/**
	 * Calls finish() directly, so the bookkeeping in onBackPressed (Common.currentImages, the
	 * last-record save and the flag) does not run on this path.
	 */
	public void onClickBack (View view) {
		finish();
	}

	/**
	 * Parses dtStart as "dd.MM.yyyy HH:mm:ss" and adds the "hours,minutes" quantity. "08,15"
	 * becomes (8·3600 + 15·60)·1000 = 29,700,000 ms. The quantity must contain a comma with an
	 * integer on each side. If parsing fails, both Calendars keep the current time.
	 */
	public void getStartEndTime(String dtStart, String worked, String endTime) {

		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		String[] hourMin = worked.split(",");

		int wHour = Integer.valueOf(hourMin[0]);
		int wMin = Integer.valueOf(hourMin[1]);

		int workedInMillis = (wHour * 60 * 60 + wMin * 60) * 1000;

		cStartTime = Calendar.getInstance(Locale.GERMANY);
		cEndTime = Calendar.getInstance(Locale.GERMANY);

		try {
			cStartTime.setTime(format.parse(dtStart));
			cEndTime.setTimeInMillis(cStartTime.getTimeInMillis() + workedInMillis);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Options are matched by their label text, so "Abbrechen" or any other entry just closes the
	 * dialog. Results are handled in onActivityResult.
	 */
	public void TakePicture() {

		final CharSequence[] options = {"Foto aufnehmen", "Foto aus der Galerie", "Abbrechen"};

		AlertDialog.Builder builder = new AlertDialog.Builder(Booking.this);
		builder.setTitle("Foto hinzufügen/ändern");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals("Foto aufnehmen")) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(intent, PICK_FROM_CAMERA);
				}
				else if (options[item].equals("Foto aus der Galerie")) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, PICK_FROM_GALLERY);
				}
			}
		});

		builder.show();
	}

	/**
	 * A null data intent ends the method with no change. Every branch that changes the record
	 * refreshes the view and then saves.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Bitmap photo = null;
		Uri photoUri = null, photoUriCaptured = null;
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		String filePath;
		Cursor cursor;
		int columnIndex;

		if (data != null) {
			switch (requestCode) {
				case PICK_FROM_CAMERA:
					// The camera may return a content URI or only a bitmap in the "data" extra;
					// both cases are handled.
					photoUriCaptured = data.getData();

					if (photoUriCaptured != null) {
						// Looks up the file path through the MediaStore DATA column so
						// getResizedBitmap can read the file and its EXIF data.
						cursor = getContentResolver().query(photoUriCaptured, filePathColumn, null, null, null);
						cursor.moveToFirst();
						columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
						cursor.close();

						photo = null;

						try {
							photo = getResizedBitmap(filePath);
						} catch (IOException e) {
							e.printStackTrace();
						}

						// The first image is stored alone, and later ones are appended after
						// ",-,-,". For example, "A" becomes "A,-,-,B". Base64 output has no comma
						// or minus, so the separator cannot occur inside an image.
						if (currentTimeRecord.images.equals("")) {
							currentTimeRecord.images = BitMapToString(photo);
						}
						else {
							currentTimeRecord.images = String.format("%s,-,-,%s", currentTimeRecord.images, BitMapToString(photo));
						}

						FillImageList();

						try {
							SaveCurrentTimeRecord();
							SaveLastRecord();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else {
						if (data != null && data.getExtras() != null) {
							System.out.println(data.getExtras().get("data"));

							// Without a URI, the bitmap from the "data" extra is stored as
							// delivered, without resizing or rotation.
							photo = (Bitmap) data.getExtras().get("data");

							if (currentTimeRecord.images.equals("")) {
								currentTimeRecord.images = BitMapToString(photo);
							}
							else {
								currentTimeRecord.images = String.format("%s,-,-,%s", currentTimeRecord.images, BitMapToString(photo));
							}

							FillImageList();

							try {
								SaveCurrentTimeRecord();
								SaveLastRecord();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					break;
				case PICK_FROM_GALLERY:
					photoUri = data.getData();

					if (photoUri != null) {
						cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
						cursor.moveToFirst();
						columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
						cursor.close();

						photo = null;

						try {
							photo = getResizedBitmap(filePath);
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (currentTimeRecord.images.equals("")) {
							currentTimeRecord.images = BitMapToString(photo);
						}
						else {
							currentTimeRecord.images = String.format("%s,-,-,%s", currentTimeRecord.images, BitMapToString(photo));
						}

						FillImageList();

						try {
							SaveCurrentTimeRecord();
							SaveLastRecord();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					break;

				case PICK_WAGERATE:
					// SelectWagerate returns the rate, classification and number as extras, and
					// all three are copied into the record.
					String wagerate = data.getExtras().getString("wagerate");
					String classification = data.getExtras().getString("classification");
					String number = data.getExtras().getString("number");

					tvWagerate.setText(wagerate);

					currentTimeRecord.wagerate = wagerate;
					currentTimeRecord.wagerateClassification = classification;
					currentTimeRecord.wagerateNumber = number;

					try {
						SaveCurrentTimeRecord();
						SaveLastRecord();
					} catch (IOException e) {
						e.printStackTrace();
					}

					break;

				case PICK_EMPLOYEE:
					String employee = data.getExtras().getString("employee");
					String employeeNames = data.getExtras().getString("employeeNames");

					// The key is a ", "-joined list of employee keys, which is the format
					// FillEmployeeList splits on.
					currentTimeRecord.key = employee;
					currentTimeRecord.employees = employeeNames;

					FillEmployeeList();

					try {
						SaveCurrentTimeRecord();
						SaveLastRecord();
					} catch (IOException e) {
						e.printStackTrace();
					}

					break;

				case PICK_JOBTICKET:
					String vouchernumber = data.getExtras().getString("vouchernumber");
					String caption = data.getExtras().getString("caption");

					jobTicket.setText(String.format("%s (%s)", vouchernumber, caption));

					currentTimeRecord.vouchernumber = vouchernumber;
					currentTimeRecord.voucherCaption = caption;

					try {
						SaveCurrentTimeRecord();
						SaveLastRecord();
					} catch (IOException e) {
						e.printStackTrace();
					}

					break;
			}
		}
	}

	/**
	 * Decodes in two passes: bounds only, then with a power-of-two style sample size. It then
	 * scales exactly to fit 480×360 (landscape) or 360×480 (portrait or square) and rotates by the
	 * EXIF orientation. Example: 4000×3000 gives sample size max(8, 8) = 8, so 500×375, then a
	 * scale of 0.96 to 480×360.
	 */
	public Bitmap getResizedBitmap (String pathOfInputImage) throws IOException {
		InputStream in = new FileInputStream(pathOfInputImage);
		BitmapFactory.Options options = new BitmapFactory.Options();
		int width, height, dstWidth, dstHeight;

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		width = options.outWidth;
		height = options.outHeight;

		if (width > height) {
			dstWidth = 480;
			dstHeight = 360;
		}
		else {
			dstWidth = 360;
			dstHeight = 480;
		}

		in = new FileInputStream(pathOfInputImage);
		options = new BitmapFactory.Options();
		// For images smaller than the target this is 0, which BitmapFactory treats as 1; the exact
		// scale below then enlarges the image.
		options.inSampleSize = Math.max(width/dstWidth, height/dstHeight);
		roughBitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();

		Matrix m = new Matrix();

		RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
		RectF outRect = new RectF(0, 0, dstWidth, dstHeight);

		m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

		float[] values = new float[9];
		m.getValues(values);

		// values[0] and values[4] are the matrix's x and y scale. With ScaleToFit.CENTER both
		// equal the smaller ratio, so the aspect ratio is kept.
		resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[0]), (int) (values[4] * roughBitmap.getHeight()), true);

		int orientation;
		Matrix m1 = new Matrix();

		File imageFile = new File(pathOfInputImage);

		try {
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			// Only 90, 180 and 270 degree tags rotate. Any other value, or an EXIF read error,
			// leaves m1 as the identity.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					m1.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					m1.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					m1.postRotate(270);
					break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), m1, true);

		return resizedBitmap;
	}

	/**
	 * Inserts the bitmap into the MediaStore as a new image and resolves that entry back to a file
	 * path.
	 */
	public File GetImagePath(Bitmap photo) {
		Uri tempUri = getImageUri(getApplicationContext(), photo);

		File finalFile = new File(getRealPathFromURI(tempUri));

		return finalFile;
	}

	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// insertImage returns the new entry's content URI as a string, which is parsed back into a
		// Uri.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	public String getRealPathFromURI(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		// Reads the DATA column of the first row, which holds the file path.
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		return cursor.getString(idx);
	}

	/**
	 * Only starts the lookup. It returns before any fix or address arrives, and the boolean from
	 * getLocation is not used.
	 */
	public void GetCurrentLocation() throws IOException {
		myLocation.getLocation(this);
	}

	/**
	 * Formats a span as "HH,MM". Example: 29,700,000 ms gives hour 8, remainder 900,000 ms and
	 * minute 15, so "08,15". Minutes are rounded, so 90 s gives "00,02". Hours wrap at 24, so 25 h
	 * gives "01,00" and exactly 24 h gives "00,00".
	 */
	public String getCurrentTimeFromMillis(long millis) {
		int currHour = (int) millis / (1000 * 60 * 60);
		int currMinute = (int) Math.round((double) (millis - (currHour * (1000 * 60 * 60))) / (1000 * 60));
		currHour = currHour % 24;
		String currTime = String.format("%02d,%02d", currHour, currMinute);

		return currTime;
	}

	/**
	 * The running record is not in the stored list, so nothing is written for it here. It reaches
	 * storage only through SaveLastRecord.
	 */
	public void SaveCurrentTimeRecord() throws IOException {
		if (CURR_TIME_REC != 111111191) {

			for (int i = 0; i < timeRecords.size(); i++) {
				// Replaces only the first entry with the same id, then serializes and writes the
				// whole list.
				if (timeRecords.get(i).id == currentTimeRecord.id) {
					timeRecords.set(i, currentTimeRecord);
					break;
				}
			}

			String jsonTimeRecords = new Gson().toJson(timeRecords);
			Helper.UpdateData("moser_zeiterfassung_timerecords", jsonTimeRecords, Booking.this);
		}
	}

	/**
	 * Always writes the edited record to the last-record slot. For the running record it also
	 * raises Common.changeCurrTimeRecord, which onBackPressed later overwrites.
	 */
	public void SaveLastRecord() throws IOException {
		if (CURR_TIME_REC == 111111191) {
			Common.changeCurrTimeRecord = true;
		}

		String jsonTimeLastRecord = new Gson().toJson(currentTimeRecord);
		Helper.UpdateData("moser_zeiterfassung_last_record", jsonTimeLastRecord, Booking.this);
	}

	/**
	 * First syncs the edited record into the list, then appends the new record and writes the
	 * whole list, whether or not the running record is being edited.
	 */
	public void AddTimeRecord(TimeRecording newTimeRec) throws IOException {
		for (int i = 0; i < timeRecords.size(); i++) {
			if (timeRecords.get(i).id == currentTimeRecord.id) {
				timeRecords.set(i, currentTimeRecord);
				break;
			}
		}

		timeRecords.add(newTimeRec);

		String jsonTimeRecords = new Gson().toJson(timeRecords);
		Helper.UpdateData("moser_zeiterfassung_timerecords", jsonTimeRecords, Booking.this);
	}

	/**
	 * Keeps the stored employees whose key appears in the record's ", "-separated key string, in
	 * key order. Each duplicate key in the stored list adds another row. An empty key string
	 * splits to [""] and matches only an employee with an empty key, so clearing all employees
	 * hides the list.
	 */
	public void FillEmployeeList() {
		String jsonToStr = null;
		ArrayList<Employee> employeeCurr = new ArrayList<>();

		try {
			jsonToStr =  Helper.ReadData("moser_zeiterfassung_employee", Booking.this);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Type type = new TypeToken<ArrayList<Employee>>(){}.getType();
		employeeCurr = new Gson().fromJson(jsonToStr, type);

		if (employeeCurr == null || employeeCurr.size() <= 0) {
			employeeCurr = new ArrayList<Employee>();
		}

		employeeList = new ArrayList<>();

		String currKey;

		String[] employeeArray = currentTimeRecord.key.split(", ");

		for (int i = 0; i < employeeArray.length; i++) {
			currKey = employeeArray[i];

			for (int j = 0; j < employeeCurr.size(); j++) {
				if (employeeCurr.get(j).key.equals(currKey)) {
					employeeList.add(employeeCurr.get(j));
				}
			}
		}

		// A new adapter is needed each time because it captures the employeeList reference that
		// was just built.
		if (employeeList != null && employeeList.size() > 0) {
			adapter = new ListAdapterEmployee(this);
			listViewStaff.setAdapter(adapter);

			if (currentTimeRecord.status != 3) {
				listViewStaff.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
						AlertDialog.Builder builderSingle = new AlertDialog.Builder(Booking.this);
						builderSingle.setTitle("Mitarbeiter stoppen/löschen");

						final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(Booking.this, android.R.layout.simple_list_item_1);
						// "Löschen" is always at index 0. "Stopp" appears at index 1 only for the
						// running record with more than one employee, matching the switch cases
						// below.
						arrayAdapter.add("Löschen");

						if (Booking.this.CURR_TIME_REC == 111111191 && employeeList.size() > 1) {
							arrayAdapter.add("Stopp");
						}

						builderSingle.setNegativeButton("Abbrechen",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						builderSingle.setAdapter(arrayAdapter,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case 0:
												// Rebuilds the key and name strings from every other
												// employee, joined by ", ", then refreshes and
												// saves.
												String keyDelete = employeeList.get(position).key;
												String employeeStrDelete = "";
												String employeeNameDelete = "";

												for (int i = 0; i < employeeList.size(); i++) {
													if (employeeList.get(i).key.equals(keyDelete) == false) {
														if (employeeStrDelete.equals("") == true) {
															employeeStrDelete = employeeList.get(i).key;
															employeeNameDelete = employeeList.get(i).name2;
														} else {
															employeeStrDelete = String.format("%s, %s", employeeStrDelete, employeeList.get(i).key);
															employeeNameDelete = String.format("%s, %s", employeeNameDelete, employeeList.get(i).name2);
														}
													}
												}

												currentTimeRecord.key = employeeStrDelete;
												currentTimeRecord.employees = employeeNameDelete;

												FillEmployeeList();

												try {
													SaveCurrentTimeRecord();
													SaveLastRecord();
												} catch (IOException e) {
													e.printStackTrace();
												}

												break;
											// Takes the employee out of the running record and
											// books them as a separate record. The new record
											// copies the running record's fields and uses that
											// employee's key and name.
											case 1:
												String key = employeeList.get(position).key;
												String employee = employeeList.get(position).name2;

												String employeeStr = "";
												String employeeNames = "";

												for (int i = 0; i < employeeList.size(); i++) {
													if (employeeList.get(i).key.equals(key) == false) {
														if (employeeStr.equals("") == true) {
															employeeStr = employeeList.get(i).key;
															employeeNames = employeeList.get(i).name2;
														} else {
															employeeStr = String.format("%s, %s", employeeStr, employeeList.get(i).key);
															employeeNames = String.format("%s, %s", employeeNames, employeeList.get(i).name2);
														}
													}
												}

												currentTimeRecord.key = employeeStr;
												currentTimeRecord.employees = employeeNames;

												FillEmployeeList();

												TimeRecording newTimeRec = new TimeRecording();

												newTimeRec.id = Helper.GetNewID(Booking.this);
												newTimeRec.startofwork = currentTimeRecord.startofwork;

												// An open end ("--:--") is replaced by the current
												// time. This assignment also replaces the activity's
												// cEndTime object.
												if (endTime.getText().toString().contains("--:--")) {
													cEndTime = Calendar.getInstance();
												}

												newTimeRec.endofwork = String.format("%02d:%02d:00", cEndTime.get(Calendar.HOUR_OF_DAY), cEndTime.get(Calendar.MINUTE));
												newTimeRec.time = currentTimeRecord.time;
												newTimeRec.classification = currentTimeRecord.classification;
												newTimeRec.status = currentTimeRecord.status;
												newTimeRec.images = currentTimeRecord.images;
												newTimeRec.carryoutdate = currentTimeRecord.carryoutdate;

												newTimeRec.key = key;
												newTimeRec.employees = employee;

												// The split-off record's quantity is measured from
												// the shared start to that end.
												newTimeRec.quantity = getCurrentTimeFromMillis(cEndTime.getTimeInMillis() - cStartTime.getTimeInMillis());

												newTimeRec.vouchernumber = currentTimeRecord.vouchernumber;
												newTimeRec.voucherCaption = currentTimeRecord.voucherCaption;
												newTimeRec.placeLatLng = currentTimeRecord.placeLatLng;
												newTimeRec.place = currentTimeRecord.place;
												newTimeRec.wagerate = currentTimeRecord.wagerate;
												newTimeRec.wagerateNumber = currentTimeRecord.wagerateNumber;
												newTimeRec.wagerateClassification = currentTimeRecord.wagerateClassification;

												try {
													AddTimeRecord(newTimeRec);
													SaveCurrentTimeRecord();
													SaveLastRecord();
												} catch (IOException e) {
													e.printStackTrace();
												}

												break;
										}
									}
								});
						builderSingle.show();

						return false;
					}
				});
			}

			// Sets the list's height to the sum of its rows so every employee shows at once.
			setListViewHeightBasedOnChildren(listViewStaff);
			listViewStaff.setVisibility(ListView.VISIBLE);
		}
		else {
			listViewStaff.setVisibility(ListView.GONE);
		}
	}

	/**
	 * Splits the stored string on ",-,-," and decodes each part. A part that fails to decode adds
	 * a null entry.
	 */
	public void FillImageList() {
		imageList = new ArrayList<>();

		String[] imageListStr;

		if (currentTimeRecord.images.equals("") == false) {
			imageListStr = currentTimeRecord.images.split(",-,-,");

			for (int i = 0; i < imageListStr.length; i++) {
				imageList.add(StringToBitMap(imageListStr[i]));
			}
		}

		if (imageList != null && imageList.size() > 0) {
			adapterImages = new ListAdapterImages(this);
			listViewImages.setAdapter(adapterImages);
			listViewImages.setVisibility(ListView.VISIBLE);

			if (currentTimeRecord.status != 3) {
				listViewImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
						AlertDialog.Builder alert = new AlertDialog.Builder(Booking.this)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Removes the bitmap, re-encodes every remaining bitmap as
										// PNG, joins them with ",-,-,", then saves and refreshes.
										imageList.remove(position);

										String imagesStr = "";

										for (int i = 0; i < imageList.size(); i++) {
											if (imagesStr.equals("") == true) {
												imagesStr = BitMapToString(imageList.get(i));
											}
											else {
												imagesStr = String.format("%s,-,-,%s", imagesStr, BitMapToString(imageList.get(i)));
											}
										}

										currentTimeRecord.images = imagesStr;

										try {
											SaveCurrentTimeRecord();
											SaveLastRecord();
										} catch (IOException e) {
											e.printStackTrace();
										}

										// Called before FillImageList because removing the last
										// image sends FillImageList down its empty branch, which
										// does not call EnableAddImage.
										EnableAddImage();
										FillImageList();
									}
								})
								.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								});

						alert.setTitle("Bild entfernen");
						alert.setMessage("Möchten Sie das Bild aus der Liste entfernen?");
						alert.create();
						alert.show();

						return false;
					}
				});
			}

			setListViewHeightBasedOnChildren(listViewImages);

			EnableAddImage();
		}
		else {
			listViewImages.setVisibility(ListView.GONE);
		}
	}

	/**
	 * Disables adding at exactly five images and enables it otherwise.
	 */
	public void EnableAddImage() {
		if (imageList != null && imageList.size() == 5) {
			tvAddImage.setTextColor(getResources().getColor(R.color.moser_dark_grey));
			rlAddImage.setEnabled(false);
		}
		else {
			tvAddImage.setTextColor(Color.BLACK);
			rlAddImage.setEnabled(true);
		}
	}

	/**
	 * Measures every row with an UNSPECIFIED spec and reuses one row view as the convertView. It
	 * then sets the height to the sum of the rows plus a divider between each pair. Example: 3
	 * rows of 100 px with 2 px dividers give 304 px.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter == null) {
			return;
		}

		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		View view = null;

		for (int i = 0; i < listAdapter.getCount(); i++) {
			view = listAdapter.getView(i, view, listView);

			if (i == 0) {
				// The first row gets layout params so it can be measured without a parent.
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Returns null when the string is not valid Base64 or when BitmapFactory cannot decode the
	 * bytes.
	 */
	public Bitmap StringToBitMap(String encodedString) {
		try {
			byte [] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
			return bitmap;
		}
		catch(Exception e) {
			e.getMessage();
			return null;
		}
	}

	/**
	 * PNG is lossless, so the quality of 100 is ignored. Base64.DEFAULT inserts line breaks into
	 * the output.
	 */
	public String BitMapToString(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte [] b = baos.toByteArray();
		String temp = Base64.encodeToString(b, Base64.DEFAULT);
		return temp;
	}

	@Override
	public void onBackPressed() {
		// The running record's images are parked in Common so onCreate can restore them on the
		// next open.
		if (CURR_TIME_REC == 111111191) {
			Common.currentImages = currentTimeRecord.images;
		}
		else {
			Common.changeCurrTimeRecord = false;
		}

		try {
			SaveLastRecord();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Overwrites whatever SaveLastRecord set, so Common.changeCurrTimeRecord always ends up
		// equal to this activity's field.
		Common.changeCurrTimeRecord = changeCurrTimeRecord;
		super.onBackPressed();
	}

	/**
	 * Reverse-geocodes the coordinates with the geocoding web service named by the "geocode_url"
	 * setting (Google's by default), in German. It stores
	 * the first result's formatted address and "lat,lng" in the record.
	 */
	public void getLocationInfo(final double lat, final double lng) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(final JSONObject jsonObject) {
				// Runs on the main thread, so the views can be updated directly here.
				System.out.println(jsonObject);

				try {
					// Throws if the first result has no address_components, and the catch below
					// then skips the update. A response without results is skipped the same way.
					jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
					final String address = jsonObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");

					locationStr = String.format("%s", address);

					currentTimeRecord.placeLatLng = String.valueOf(lat) + "," + String.valueOf(lng);

					location.setText(locationStr);
					currentTimeRecord.place = location.getText().toString();

					try {
						SaveCurrentTimeRecord();
						SaveLastRecord();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			protected JSONObject doInBackground(Void... arg0) {
				HttpGet httpGet = new HttpGet(PreferenceManager.getDefaultSharedPreferences(Booking.this).getString("geocode_url", "https://maps.googleapis.com/maps/api/geocode/json") + "?latlng=" + String.valueOf(lat) + "," + String.valueOf(lng) + "&sensor=true&language=de");
				HttpClient client = new DefaultHttpClient();
				HttpResponse response;
				StringBuilder stringBuilder = new StringBuilder();

				String jsonText = "";

				// A failed request leaves jsonText as "". JSONObject("") then throws, and an empty
				// object is returned, which onPostExecute ignores through its JSONException catch.
				try {
					response = client.execute(httpGet);
					jsonText = EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject = new JSONObject(jsonText);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return jsonObject;
			}
		}.execute();
	}

	public class ListAdapterEmployee extends BaseAdapter {
		private LayoutInflater l_Inflater;
		/**
		 * Captured when the adapter is built. A later replacement of employeeList needs a new
		 * adapter.
		 */
		ArrayList<Employee> employeeOverview = employeeList;

		public ListAdapterEmployee(Context context) {
			l_Inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return employeeOverview.size();
		}

		public Object getItem(int position) {
			return employeeOverview.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = l_Inflater.inflate(R.layout.booking_employee_list_view, null);

				holder = new ViewHolder();

				holder.employeeVal = (TextView) convertView.findViewById(R.id.tvEmployeeLabel);
				holder.swipeButton = (LinearLayout) convertView.findViewById(R.id.swipeButton);
				holder.delete = (TextView) convertView.findViewById(R.id.tvDelete);

				// The holder is stored under the layout id key. Storing the position with the
				// plain setTag in getView therefore does not overwrite it.
				convertView.setTag(R.layout.booking_employee_list_view, holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag(R.layout.booking_employee_list_view);
			}

			Employee currentEmployee = employeeOverview.get(position);
			String employeeLabel = currentEmployee.name2;

			holder.employeeVal.setText(employeeLabel);

			convertView.setTag(Integer.valueOf(position));

			return convertView;
		}

		class ViewHolder {
			TextView employeeVal;
			public TextView delete;
			public TextView transmit;
			LinearLayout swipeButton;
		}
	}

	public class ListAdapterImages extends BaseAdapter {
		private LayoutInflater l_Inflater;
		ArrayList<Bitmap> imageOverview = imageList;

		public ListAdapterImages(Context context) {
			l_Inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return imageOverview.size();
		}

		public Object getItem(int position) {
			return imageOverview.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = l_Inflater.inflate(R.layout.booking_image_list_view, null);

				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				// The holder uses the plain tag slot, and this adapter stores nothing else there.
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			currentBitmap = imageOverview.get(position);

			holder.imageView.setImageBitmap(currentBitmap);

			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
		}
	}

	public class MyLocation {
		private Context mContext;

		LocationManager lm;
		boolean gps_enabled= false;
		boolean network_enabled = false;

		AsyncTask<Context, Void, Void> mtask;
		Location locationNew;

		public MyLocation(Context c) {
			mContext = c;
		}

		/**
		 * Returns false with no dialog when neither GPS nor the network provider is enabled.
		 * Otherwise it registers both listeners with zero minimum time and distance and starts
		 * GetLastLocation.
		 */
		public boolean getLocation(Context context)
		{
			if(lm == null)
				lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			try{
				gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch(Exception ex){}
			try{
				network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch(Exception ex){}

			if(!gps_enabled && !network_enabled) {
				return false;
			}
			else
			{
				if(gps_enabled)
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
				if(network_enabled)
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);

				// The task is kept so that either listener can cancel it once a fix arrives.
				mtask = new GetLastLocation().execute();

				return true;
			}
		}

		class GetLastLocation extends AsyncTask<Context, Void, Void> {
			ProgressDialog dialog = new ProgressDialog(mContext);

			@Override
			protected void onPreExecute() {
				dialog.setMessage("Searching....");
				dialog.show();
			}

			@Override
			protected Void doInBackground(Context... params) {
				// Posts the work to the main thread and returns at once. The runnable is queued
				// ahead of onPostExecute, so it runs first.
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Stops both listeners, then takes the newer of the last known GPS and
						// network fixes. If neither exists, locationNew keeps its value from any
						// earlier lookup.
						lm.removeUpdates(locationListenerGps);
						lm.removeUpdates(locationListenerNetwork);

						Location net_loc = null;
						Location gps_loc = null;

						if(gps_enabled)
							gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if(network_enabled)
							net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

						if(gps_loc!=null && net_loc!=null) {
							if(gps_loc.getTime() > net_loc.getTime())
								locationNew = gps_loc;
							else
								locationNew = net_loc;
						}
						else if(gps_loc!=null) {
							locationNew = gps_loc;
						}
						else if(net_loc!=null) {
							locationNew = net_loc;
						}
					}
				});

				return null;
			}

			protected void onPostExecute(Void unused) {
				dialog.dismiss();

				// A missing fix counts as 0,0. Both coordinates must be non-zero for geocoding to
				// start.
				double lat = locationNew != null ? locationNew.getLatitude() : 0;
				double lng = locationNew != null ? locationNew.getLongitude() : 0;

				if (lat != 0 && lng != 0) {
					getLocationInfo(lat, lng);
				}
				else {
					showSettingsAlert();
					// Unchecking the switch runs its listener, which clears the record's place and
					// saves it.
					switchPlace.setChecked(false);
				}
			}
		}

		LocationListener locationListenerGps = new LocationListener() {
			public void onLocationChanged(Location location) {
				// cancel(true) means AsyncTask calls onCancelled instead of onPostExecute for that
				// task. The listener then stores the fix and stops both listeners.
				mtask.cancel(true);
				locationNew = location;

				lm.removeUpdates(this);
				lm.removeUpdates(locationListenerNetwork);
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		LocationListener locationListenerNetwork = new LocationListener() {
			public void onLocationChanged(Location location) {
				mtask.cancel(true);
				locationNew = location;

				lm.removeUpdates(this);
				lm.removeUpdates(locationListenerGps);
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}
		};
	}
}
