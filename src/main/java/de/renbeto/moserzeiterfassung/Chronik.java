/*
 * Shows the stored time records as a history grouped by calendar week: a horizontal strip of week
 * tabs and a vertical list of the selected week's records under date headers. onCreate loads the
 * records from JSON storage, builds a window of chronik day calendars ending at the Sunday of the
 * last record's week, and then fills both lists. ReadTimeRecs must run before getStartEndOFWeek,
 * which must run before FillListViews. Choosing a tab filters timeRecords into kwDatesTimeRecs,
 * and GetSortedTimeRecords rebuilds kwDates, the list the record adapter displays. A long press
 * deletes or transmits a record, which rewrites storage and rebuilds both lists. A background
 * thread refreshes the date label every 100 seconds until onDestroy interrupts it.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.adapter.HorizontialListView;
import de.renbeto.common.Helper;
import de.renbeto.objects.TimeRecording;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Chronik extends Activity {

	ListAdapterKW adapterKW;
	/**
	 * Holds one Calendar per day of the history window, newest first; index 0 supplies the year
	 * label and the base of every week-number calculation.
	 */
	ArrayList<Calendar> calendars;
	/**
	 * Length of the history window in days, read from shared settings; it also fixes how many week
	 * tabs exist.
	 */
	int chronik;
	/**
	 * Calendar.DAY_OF_WEEK values (1 = Sunday through 7 = Saturday) whose records are listed and
	 * whose day letters are shown on the tabs.
	 */
	ArrayList<Integer> chronikDays;
	TimeRecordingListAdapter adapterJobTickets;
	HorizontialListView hListView;
	ListView vListView;
	TextView year;
	TextView dateTime;
	/**
	 * Mixed list behind the record list: date strings act as headers and TimeRecording objects as
	 * rows, with the newest date at index 0.
	 */
	ArrayList kwDates = new ArrayList();
	/**
	 * Records of the selected week that pass the day filter, unsorted; GetSortedTimeRecords turns
	 * them into kwDates.
	 */
	ArrayList<TimeRecording> kwDatesTimeRecs = new ArrayList();
	/**
	 * Tab position at which week numbers first dropped below 1, together with its flag; both are
	 * reset whenever a ListAdapterKW is built.
	 */
	int kwHelper = 0;
	boolean kwHelperBool = false;
	/**
	 * Years listed here make the week tabs count back from 53 rather than 52 once the numbers run
	 * past week 1; see ListAdapterKW.getView.
	 */
	ArrayList<Integer> kw53 = new ArrayList<Integer>();
	private int action_down_x = 0;
	private int action_up_x = 0;
	private int difference = 0;
	public boolean landscape = false;
	Thread myThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chronik);
		kw53.add(2004);
		kw53.add(2009);
		kw53.add(2015);
		kw53.add(2020);
		kw53.add(2026);
		kw53.add(2032);
		kw53.add(2037);
		kw53.add(2043);
		kw53.add(2048);
		kw53.add(2054);
		kw53.add(2060);
		kw53.add(2065);
		kw53.add(2071);
		kw53.add(2076);
		kw53.add(2082);
		kw53.add(2088);
		kw53.add(2093);
		kw53.add(2099);
		kw53.add(2105);
		kw53.add(2111);
		kw53.add(2116);
		kw53.add(2122);
		kw53.add(2128);
		kw53.add(2133);
		kw53.add(2139);
		kw53.add(2144);
		kw53.add(2150);
		// The runner keeps looping until onDestroy interrupts myThread.
		Runnable runnable = new CountDownRunner();
		myThread = new Thread(runnable); // refreshes the date label
		myThread.start();

		calendars = new ArrayList<Calendar>();

		// chronik must be known before getStartEndOFWeek, which creates exactly chronik day
		// calendars.
		chronik = Helper.GetSharedChronik(this);
		chronikDays = new ArrayList<Integer>();
		chronikDays = Helper.GetSharedDays(this);

		// Records are read first because getStartEndOFWeek anchors the window on the last stored
		// record.
		ReadTimeRecs();
		getStartEndOFWeek(chronik);
		vListView = (ListView) findViewById(R.id.vListView);
		hListView = (HorizontialListView) findViewById(R.id.hListView);
		year = (TextView) findViewById(R.id.year);
		// calendars.get(0) needs chronik to be at least 1; with 0 the window is empty and this
		// lookup throws.
		year.setText(String.valueOf(calendars.get(0).get(Calendar.YEAR)));
		dateTime = (TextView) findViewById(R.id.dateTime);

		try {
			FillListViews();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the refresh loop in CountDownRunner; interrupting a sleeping thread throws
		// InterruptedException there, and the runner then keeps the flag set.
		myThread.interrupt();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Records may have changed while another activity was in front, so they are reread and
		// both lists rebuilt; this also returns the selection to the first week tab.
		ReadTimeRecs();
		try {
			FillListViews();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads all records from the stored JSON into timeRecords; a read failure leaves the string
	 * null, which ends in an empty list.
	 */
	public void ReadTimeRecs() {
		String timeRecordJsonStr = null;

		try {
			timeRecordJsonStr = Helper.ReadData(
					"moser_zeiterfassung_timerecords", this);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Type type = new TypeToken<ArrayList<TimeRecording>>() {
		}.getType();
		// Gson returns null for a null or empty JSON string, so the next check keeps timeRecords
		// non-null for every later loop.
		timeRecords = new Gson().fromJson(timeRecordJsonStr, type);
		if (timeRecords == null)
			timeRecords = new ArrayList<TimeRecording>();
	}

	/**
	 * Rebuilds both lists from timeRecords and calendars and selects the first tab; the adapters
	 * share kwDates and calendars with the activity instead of holding copies.
	 */
	public void FillListViews() throws ParseException {
		// Every rebuild starts on tab 0, the week of calendars.get(0).
		currWeek = 0;
		adapterKW = new ListAdapterKW(this, calendars, currWeek);
		hListView.setAdapter(adapterKW);
		hListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {

				// The tab's hidden currKW text holds the already wrapped week number (for example
				// 52 after week 1), so it is used directly instead of recomputing it from pos.
				TextView c = (TextView) v.findViewById(R.id.currKW);
				String currKWString = c.getText().toString();

				try {
					getJobTicketsForKWEEK(Integer.valueOf(currKWString));
					GetSortedTimeRecords(kwDatesTimeRecs);

				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Only the adapter's own currWeek changes here; the activity's currWeek field
				// stays 0.
				adapterKW.currWeek = pos;
				adapterKW.notifyDataSetChanged();
				// adapterJobTickets exists only when records were present at the last
				// FillListViews, so the notify call is skipped otherwise.
				if (timeRecords != null && timeRecords.size() > 0) {
					adapterJobTickets.notifyDataSetChanged();
				}
			}

		});

		// With no records, the vertical list gets no adapter and no listeners.
		if (timeRecords != null && timeRecords.size() > 0) {

			// Position 0 means the week of calendars.get(0); the result lands in kwDates before
			// the adapter is created over that same list.
			getJobTicketsForKW(0);
			GetSortedTimeRecords(kwDatesTimeRecs);
			adapterJobTickets = new TimeRecordingListAdapter(kwDates, landscape);
			vListView.setAdapter(adapterJobTickets);

			vListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View v, int position, long id) {

					final TimeRecording currTimeRecord = (TimeRecording) kwDates
							.get(position);

					// Records with status 3 can only be removed from the list; any other status
					// offers delete or transmit.
					if (currTimeRecord.status != 3) {

						AlertDialog.Builder builderSingle = new AlertDialog.Builder(
								Chronik.this);
						builderSingle.setTitle("Eintrag übermitteln/löschen");

						final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
								Chronik.this,
								android.R.layout.simple_list_item_1);
						arrayAdapter.add("Löschen");
						arrayAdapter.add("Übermitteln");

						builderSingle.setNegativeButton("Abbrechen",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						builderSingle.setAdapter(arrayAdapter,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										switch (which) {

										case 0:
											try {
												DeleteTimeRecord(currTimeRecord.id);
											} catch (IOException e) {
												e.printStackTrace();
											} catch (ParseException e) {
												e.printStackTrace();
											}

											break;
										// Export requires a wage rate in either of its two fields,
										// at least one employee, and a voucher number and caption
										// that are neither empty nor "-"; otherwise a hint dialog
										// appears and nothing is sent.
										case 1:
											// Validierung
											if ((currTimeRecord.wagerate
													.isEmpty() && currTimeRecord.wagerateNumber
													.isEmpty())
													|| currTimeRecord.employees
															.isEmpty()
													|| currTimeRecord.vouchernumber
															.isEmpty()
													|| currTimeRecord.vouchernumber
															.equals("-")
													|| currTimeRecord.voucherCaption
															.equals("-")
													|| currTimeRecord.voucherCaption
															.isEmpty()) {

												AlertDialog.Builder alert = new AlertDialog.Builder(
														Chronik.this)
														.setPositiveButton(
																"OK",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {

																	}
																});

												alert.setTitle("Hinweis");
												alert.setMessage("Bitte mindestens Arbeitszettel, Mitarbeiter und Lohnart angeben, um die Buchung zu exportieren.");
												alert.create();
												alert.show();
												break;
											}
											try {
												// After a transmit the records are reread so the new
												// stored state, such as a changed status, is shown,
												// and the lists are rebuilt from the first week.
												TransmitTimeRecord(currTimeRecord.id);
												ReadTimeRecs();

												try {
													FillListViews();
												} catch (ParseException e) {
													e.printStackTrace();
												}

											} catch (IOException e) {
												e.printStackTrace();
											}

											break;

										}

									}
								});
						builderSingle.show();

					} else {
						// For status 3 only a confirmation is shown; OK deletes the record and
						// Abbrechen does nothing.
						AlertDialog.Builder alert = new AlertDialog.Builder(
								Chronik.this)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													DeleteTimeRecord(currTimeRecord.id);
												} catch (IOException e) {
													e.printStackTrace();
												} catch (ParseException e) {
													e.printStackTrace();
												}

											}
										})
								.setNegativeButton("Abbrechen",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});
						alert.setTitle("Eintrag entfernen");
						alert.setMessage("Möchten Sie den Eintrag aus der Liste entfernen?");

						alert.create();
						alert.show();

					}
					return true;
				}
			});

			vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {
							TimeRecording currTimeRecord = (TimeRecording) kwDates
									.get(position);

							// The record's id is the only thing passed on; Booking looks the
							// record up itself.
							OpenBookingForID(currTimeRecord.id);

						}
					});
		} else {
			vListView.setAdapter(null);
		}

	}

	/**
	 * Parses a dd.MM.yyyy date; if parsing fails the current date and time are returned instead,
	 * so sorting still has a value to compare.
	 */
	public Calendar getStartEndTime(String date) {

		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		Calendar cStartTime = Calendar.getInstance(Locale.GERMANY);
		try {
			cStartTime.setTime(format.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return cStartTime;
	}

	/**
	 * Sorts the given records by carryoutdate ascending and then rebuilds kwDates so that the
	 * newest date comes first, each date header followed by its records.
	 */
	public void GetSortedTimeRecords(ArrayList<TimeRecording> kwDatesTimeRecs) {

		ArrayList<TimeRecording> timeRecordingsSorted = new ArrayList<TimeRecording>();

		for (int i = 0; i < kwDatesTimeRecs.size(); i++) {
			timeRecordingsSorted.add(kwDatesTimeRecs.get(i));
		}

		Collections.sort(timeRecordingsSorted, new Comparator<TimeRecording>() {

			@Override
			public int compare(TimeRecording record1, TimeRecording record2) {

				Calendar date1 = getStartEndTime(record1.carryoutdate);
				Calendar date2 = getStartEndTime(record2.carryoutdate);
				return date1.compareTo(date2);
			}

		});

		// kwDates is cleared and refilled in place because TimeRecordingListAdapter holds this
		// same list object; replacing it would leave the adapter showing the old entries.
		kwDates.clear();

		// Datums-Trenner und Einträge, neuestes Datum oben
		for (int i = 0; i < timeRecordingsSorted.size(); i++) {

			TimeRecording currTimeRecord = timeRecordingsSorted.get(i);

			// Example with A and B on 01.03 and C on 02.03, sorted A, B, C: A gives [01.03, A]; B
			// is not after the top date, so it goes to index 1, giving [01.03, B, A]; C is later,
			// so it becomes [02.03, C, 01.03, B, A].
			if (kwDates.size() > 0) {

                Date dateCurrRecord = null;
                Date dateInList = null;
				String dtCurrRecord = currTimeRecord.carryoutdate;
				// Headers are inserted only at index 0 and rows only at index 1 or later, so index
				// 0 always holds the newest date string.
				String dtInList = kwDates.get(0).toString();

				SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
				try
				{
					dateCurrRecord = format.parse(dtCurrRecord);
					dateInList = format.parse(dtInList);
				}
				catch(ParseException e)
				{
					e.printStackTrace();
				}
				if (dateCurrRecord.after(dateInList)) {

					kwDates.add(0, currTimeRecord.carryoutdate);
					kwDates.add(1, currTimeRecord);
				} else
					kwDates.add(1, currTimeRecord);
			} else {
				kwDates.add(currTimeRecord.carryoutdate);
				kwDates.add(currTimeRecord);
			}

		}

	}

	public void onClickMenu(View v) {
		this.finish();
	}

	/**
	 * Shows kwDates as two row types, header strings and record rows, chosen per position by the
	 * class of the element.
	 */
	public class TimeRecordingListAdapter extends BaseAdapter {

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		public ArrayList timerecordList = new ArrayList();
		public boolean landscape = false;
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public TimeRecordingListAdapter(ArrayList timerecordList,
				boolean landscape) {
			this.landscape = landscape;
			this.timerecordList = timerecordList;
		}

		@Override
		public int getItemViewType(int position) {
			// Any element that is not exactly a TimeRecording, in practice the date strings, is
			// drawn as a header.
			return timerecordList.get(position).getClass() == TimeRecording.class ? TYPE_ITEM
					: TYPE_SEPARATOR;

		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return timerecordList.size();
		}

		@Override
		public Object getItem(int position) {
			return timerecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;

			if (convertView == null) {

				holder = new ViewHolder();

				switch (type) {

				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.time_record_view,
							null);

					holder.time = (TextView) convertView
							.findViewById(R.id.textViewTime);
					holder.jobTicket = (TextView) convertView
							.findViewById(R.id.jobTicket);
					holder.voucherNum = (TextView) convertView
							.findViewById(R.id.voucherNum);
					holder.swipeButton = (LinearLayout) convertView
							.findViewById(R.id.swipeButton);
					holder.delete = (TextView) convertView
							.findViewById(R.id.tvDelete);
					holder.transmit = (TextView) convertView
							.findViewById(R.id.tvSend);

					break;
				case TYPE_SEPARATOR:

					convertView = mInflater.inflate(
							R.layout.time_record_seperator, null);

					holder.seperator = (TextView) convertView
							.findViewById(R.id.textView);

					// The empty listener makes the header row handle taps itself, so tapping a
					// header does not reach the list's item-click handler that opens a booking.
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});
					break;
				}

				// The holder is stored under a keyed tag because record rows later put their
				// position in the plain tag, which would otherwise overwrite it.
				convertView.setTag(R.layout.time_record_view, holder);

			} else {
				holder = (ViewHolder) convertView
						.getTag(R.layout.time_record_view);
			}

			switch (type) {
			case TYPE_ITEM:
				TimeRecording timeRecording = (TimeRecording) timerecordList
						.get(position);

				holder.voucherNum.setText(timeRecording.vouchernumber);

				if (!timeRecording.voucherCaption.equals("-"))
					holder.jobTicket.setText(String.format("(%s)",
							timeRecording.voucherCaption));
				else
					holder.jobTicket.setText("-");
				// quantity must hold at least two comma-separated parts, hours then minutes; for
				// example "1,30" is shown as 1 Std. 30 Min.
				final String[] quantities = timeRecording.quantity.split(",");
				String quantity1 = quantities[0];
				String quantity2 = quantities[1];

				// Status 0 and 1 both show the time in green; every other status shows it in
				// black.
				if (timeRecording.status == 1)
					holder.time
							.setTextColor(getResources().getColor(R.color.moser_green));
				else if (timeRecording.status == 0)
					holder.time
							.setTextColor(getResources().getColor(R.color.moser_green));
				else
					holder.time.setTextColor(getResources().getColor(R.color.black));

				// The last three characters of start and end time are dropped, so a value like
				// 08:15:00 is shown as 08:15; landscape keeps everything on one line, portrait
				// puts the duration on a second line.
				if (landscape)
					holder.time
							.setText(String
									.format("%s - %s Uhr (%s Std. %s Min.)",
											timeRecording.startofwork.substring(0,timeRecording.startofwork.length() - 3),
											timeRecording.endofwork.substring(0,timeRecording.endofwork.length() - 3),
											quantity1, quantity2));
				else
					holder.time
							.setText(String
									.format("%s - %s Uhr\n(%s Std. %s Min.)",
											timeRecording.startofwork.substring(0,timeRecording.startofwork.length() - 3),
											timeRecording.endofwork.substring(0,timeRecording.endofwork.length() - 3),
											quantity1, quantity2));

				// The plain tag is overwritten with the position on every bind; the holder
				// survives under its keyed tag.
				convertView.setTag(position);

				break;

			case TYPE_SEPARATOR:
				Date dateCurrRecord = null;

				Date dateToday = null;
				String dtCurrRecord = timerecordList.get(position).toString();

				Calendar c = Calendar.getInstance(Locale.GERMANY);
				// Today's date is built in the same dd.MM.yyyy form as the header strings so both
				// parse to midnight and compare equal on the same day.
				String dtToday = String.format("%02d.%02d.%04d",
						c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
						c.get(Calendar.YEAR)); // Calendar.MONTH is zero-based

				SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
				try {
					dateCurrRecord = format.parse(dtCurrRecord);
					dateToday = format.parse(dtToday);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// The header reads "Heute" when its date is today and otherwise shows the date
				// string itself.
				if (dateToday.compareTo(dateCurrRecord) == 0)
					holder.seperator.setText("Heute");
				else
					holder.seperator.setText(timerecordList.get(position)
							.toString());
				break;
			}

			return convertView;
		}

	};

	/**
	 * Row views for TimeRecordingListAdapter; ListAdapterKW uses its own nested ViewHolder of the
	 * same name.
	 */
	public static class ViewHolder {

		public TextView jobTicket;
		public TextView voucherNum;
		public TextView time;
		public LinearLayout swipeButton;
		public TextView delete;
		public TextView transmit;
		public TextView seperator;

	}

	/**
	 * Fills calendars with one Calendar per day, starting at the Sunday of the last stored
	 * record's week and going back one day at a time. Without records, or when the last one's
	 * carryoutdate does not parse, it starts at the Sunday of the current week.
	 */
	void getStartEndOFWeek(int days) {

		Calendar calendar = Calendar.getInstance();

		try {
			if (!timeRecords.isEmpty())
				calendar = getCalendarFromString(timeRecords
						.get(timeRecords.size() - 1).carryoutdate);
		} catch (ParseException e) {

			e.printStackTrace();
		}

		// Moves to the Sunday within the current week as defined by the Calendar's default first
		// day of week, keeping the time of day.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

		// Each step stores a clone, then goes back one day; from Sunday 02.03 it goes to 01.03 and
		// then to day 0, which the lenient Calendar turns into the last day of February.
		for (int i = 0; i < days; i++) {

			Calendar c = (Calendar) calendar.clone();
			calendars.add(c);
			calendar.set(Calendar.DAY_OF_MONTH,
					(calendar.get(Calendar.DAY_OF_MONTH)) - 1);

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Both orientations rebuild the lists so the new record adapter gets the current landscape
		// flag; the rebuild also returns to the first week tab.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
			try {
				FillListViews();
			} catch (ParseException e) {
				e.printStackTrace();
			} // with Adapter landscape
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = false;

			try {
				FillListViews();
			} catch (ParseException e) {
				e.printStackTrace();
			} // with Adapter portrait
		}
	}

	/**
	 * All stored records, replaced wholesale by ReadTimeRecs; never null after that method has
	 * run.
	 */
	ArrayList<TimeRecording> timeRecords = new ArrayList<TimeRecording>();

	/**
	 * Collects the records of the week kwPos tabs back from calendars.get(0) whose weekday is in
	 * chronikDays; only the week number is compared, so matching week numbers from any year are
	 * collected.
	 */
	public void getJobTicketsForKW(int kwPos) throws ParseException {

		kwDatesTimeRecs.clear();
		// No wrap to 52 or 53 happens here; FillListViews only calls it with 0, so the week of
		// calendars.get(0) is used.
		int currKW = calendars.get(0).get(Calendar.WEEK_OF_YEAR) - kwPos;

		for (int i = 0; i < timeRecords.size(); i++) {

			if ((getCalendarFromString(
					timeRecords.get(i).carryoutdate)
					.get(Calendar.WEEK_OF_YEAR) == currKW)
					&& chronikDays.contains(getCalendarFromString(
							timeRecords.get(i).carryoutdate)
							.get(Calendar.DAY_OF_WEEK))) {
				kwDatesTimeRecs.add(timeRecords.get(i));
			}
		}
	}

	/**
	 * Same filter as getJobTicketsForKW, but takes the week number itself, as read from a tab's
	 * text.
	 */
	public void getJobTicketsForKWEEK(int currKW) throws ParseException {
		kwDatesTimeRecs.clear();
		for (int i = 0; i < timeRecords.size(); i++) {
			if ((getCalendarFromString(
					timeRecords.get(i).carryoutdate)
					.get(Calendar.WEEK_OF_YEAR) == currKW)
					&& chronikDays.contains(getCalendarFromString(
							timeRecords.get(i).carryoutdate)
							.get(Calendar.DAY_OF_WEEK))) {
				kwDatesTimeRecs.add(timeRecords.get(i));
			}
		}
	}

	public void DeleteTimeRecord(int id) throws IOException, ParseException {

		// Removes the record or records with the given id from memory before the list is written
		// back.
		for (int i = 0; i < timeRecords.size(); i++) {
			if (timeRecords.get(i).id == id) {
				timeRecords.remove(i);
			}
		}

		// The whole remaining list is serialized and stored, then reread and both lists rebuilt,
		// so the screen reflects what is stored.
		String jsonTimeRecords = new Gson().toJson(timeRecords);
		Helper.UpdateData("moser_zeiterfassung_timerecords", jsonTimeRecords, this);
		ReadTimeRecs();
		FillListViews();

	}

	/**
	 * Hands the full record list and the id as text to Helper, which does the actual sending.
	 */
	public void TransmitTimeRecord(int id) throws IOException {
		Helper.TransmitTimeRecord(timeRecords, String.valueOf(id), this);

	}

	/**
	 * Initial tab selection, set to 0 by FillListViews and passed to each new ListAdapterKW.
	 */
	int currWeek;

	/**
	 * Draws one tab per week of the window, labelled with the week number, with letters for the
	 * chosen weekdays; days with records and weeks holding any are bold.
	 */
	public class ListAdapterKW extends BaseAdapter {

		private LayoutInflater l_Inflater;
		ArrayList<Calendar> calendars = new ArrayList<Calendar>();
		Context context;
		public int currWeek;

		public ListAdapterKW(Context context, ArrayList<Calendar> calendars,
				int currWeek) {
			l_Inflater = LayoutInflater.from(context);
			this.context = context;
			// Building a new adapter clears the activity's wrap state, so week numbers are
			// recalculated from scratch for the new strip.
			kwHelper = 0;
			kwHelperBool = false;
			this.calendars = calendars;
			this.currWeek = currWeek;
		}

		@Override
		public int getCount() {

			// One tab per started week of the window; for example, chronik 30 gives ceil(30 / 7.0)
			// = 5 tabs.
			return (int) Math.ceil(chronik / 7.0); // ceil ist aufgerundet

		}

		@Override
		public Object getItem(int position) {
			// Returns the day calendar at that index of calendars, not a week.
			return calendars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = l_Inflater.inflate(R.layout.chronik_adapter_view,
						null);

				holder.currKW = (TextView) convertView.findViewById(R.id.currKW);
				holder.kw = (TextView) convertView.findViewById(R.id.kw);
				holder.mo = (TextView) convertView.findViewById(R.id.mo);
				holder.di = (TextView) convertView.findViewById(R.id.di);
				holder.mi = (TextView) convertView.findViewById(R.id.mi);
				holder.don = (TextView) convertView.findViewById(R.id.don);
				holder.fr = (TextView) convertView.findViewById(R.id.fr);
				holder.sa = (TextView) convertView.findViewById(R.id.sa);
				holder.so = (TextView) convertView.findViewById(R.id.so);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Textviews fett angezeigt wenn die KW mind einen Eintrag besitzt.
			// wird für jede Viewposition neu initialisiert.
			holder.kw.setTypeface(Typeface.DEFAULT);
			// Recycled views keep their old typeface and visibility, so every letter is reset
			// before this week is applied.
			holder.mo.setTypeface(Typeface.DEFAULT);
			holder.mo.setVisibility(View.GONE);
			holder.di.setTypeface(Typeface.DEFAULT);
			holder.di.setVisibility(View.GONE);
			holder.mi.setTypeface(Typeface.DEFAULT);
			holder.mi.setVisibility(View.GONE);
			holder.don.setTypeface(Typeface.DEFAULT);
			holder.don.setVisibility(View.GONE);
			holder.fr.setTypeface(Typeface.DEFAULT);
			holder.fr.setVisibility(View.GONE);
			holder.sa.setTypeface(Typeface.DEFAULT);
			holder.sa.setVisibility(View.GONE);
			holder.so.setTypeface(Typeface.DEFAULT);
			holder.so.setVisibility(View.GONE);
			
			// Letters of every chosen weekday are shown, even for days that lie outside the window
			// in this week.
			if(chronikDays.contains(7))
				holder.sa.setVisibility(View.VISIBLE);
			if(chronikDays.contains(1))
				holder.so.setVisibility(View.VISIBLE);
			if(chronikDays.contains(2))
				holder.mo.setVisibility(View.VISIBLE);
			if(chronikDays.contains(3))
				holder.di.setVisibility(View.VISIBLE);
			if(chronikDays.contains(4))
				holder.mi.setVisibility(View.VISIBLE);
			if(chronikDays.contains(5))
				holder.don.setVisibility(View.VISIBLE);
			if(chronikDays.contains(6))
				holder.fr.setVisibility(View.VISIBLE);

			boolean kwFilled = false;
			// Tab 0 is the week of calendars.get(0) and each further tab is one week earlier.
			int currKW = calendars.get(0).get(Calendar.WEEK_OF_YEAR) - position;

			// Ausnahmebehandlung
			if (currKW < 1) { // 31.12 || 01.01

				// kwHelper keeps the first position rendered with a week below 1 since the adapter
				// was built; later positions count down from there. Example: base week 2 gives
				// week 0 at position 2, so kwHelper is 2 and position 2 shows 52, and position 3
				// shows 51.
				if (!kwHelperBool) {
					kwHelperBool = true;
					kwHelper = position;
				}

				// If the year before the shown year is in kw53, counting restarts at 53 instead of
				// 52.
				if (kw53.contains(calendars.get(0).get(Calendar.YEAR) - 1))
					currKW = 53 - (position - kwHelper);
				else
					currKW = 52 - (position - kwHelper);

			}

			holder.kw.setText(String.format("KW %02d", currKW));

			// The raw number is stored in the tab for the click handler to read back.
			holder.currKW.setText(String.valueOf(currKW));
			if (position == currWeek) {
				holder.kw.setTextColor(getResources().getColor(R.color.moser_green));
			} else {

				holder.kw.setTextColor(Color.BLACK);
			}

			// Gathers the days of the window that fall in this week number; only the week number
			// is compared, not the year.
			ArrayList<Calendar> calendarCurrKW = new ArrayList<Calendar>();

			for (int i = 0; i < calendars.size(); i++) {
				int currWeekOfYear = calendars.get(i).get(Calendar.WEEK_OF_YEAR); 
				 
				if (currWeekOfYear == currKW) {
					Calendar c = (Calendar) calendars.get(i).clone();
					calendarCurrKW.add(c);
				}
			}

			// For each such day whose weekday is chosen, its letter turns bold if any record's
			// carryoutdate equals that day's dd.MM.yyyy string, and that also marks the whole week
			// as filled.
			if (timeRecords != null) {
				for (int i = 0; i < calendarCurrKW.size(); i++) {
					int currCalendarWeekDay = calendarCurrKW.get(i).get(
							Calendar.DAY_OF_WEEK);

					// Values 1 to 7 are Calendar.DAY_OF_WEEK constants, Sunday being 1 and
					// Saturday 7.
					if (currCalendarWeekDay == 1) {
						if (chronikDays.contains(1)) {
							holder.so.setVisibility(View.VISIBLE);
							holder.so.setTypeface(Typeface.DEFAULT);

							for (int j = 0; j < timeRecords.size(); j++) {

								if (timeRecords.get(j).carryoutdate
										.equals(GetDateString(calendarCurrKW
												.get(i)))) {
									holder.so.setTypeface(Typeface.DEFAULT_BOLD); // falls
																				// in
																				// list
																				// gefunden
																				// wird
																				// Textview
																				// Fett
																				// angezeigt
									kwFilled = true;
									break;
								}
							}
						} else {
							holder.so.setVisibility(View.GONE);
						}
					} else if (currCalendarWeekDay == 7) {
						if (chronikDays.contains(7)) {
							holder.sa.setVisibility(View.VISIBLE);
							holder.sa.setTypeface(Typeface.DEFAULT);

							for (int j = 0; j < timeRecords.size(); j++) {
								if (timeRecords.get(j).carryoutdate
										.equals(GetDateString(calendarCurrKW
												.get(i)))) {
									holder.sa.setTypeface(Typeface.DEFAULT_BOLD);
									kwFilled = true;
									break;
								}
							}
						} else {
							holder.sa.setVisibility(View.GONE);
						}

					} else if (currCalendarWeekDay == 6) {
						if (chronikDays.contains(6)) {
							holder.fr.setVisibility(View.VISIBLE);
							holder.fr.setTypeface(Typeface.DEFAULT);

							for (int j = 0; j < timeRecords.size(); j++) {
								if (timeRecords.get(j).carryoutdate
										.equals(GetDateString(calendarCurrKW
												.get(i)))) {
									holder.fr
											.setTypeface(Typeface.DEFAULT_BOLD);
									kwFilled = true;
									break;
								}
							}
						} else {
							holder.fr.setVisibility(View.GONE);
						}

					} else if (currCalendarWeekDay == 5) {
						if (chronikDays.contains(5)) {
							holder.don.setVisibility(View.VISIBLE);
							holder.don.setTypeface(Typeface.DEFAULT);

							for (int j = 0; j < timeRecords.size(); j++) {
								String carryoutdate = timeRecords
										.get(j).carryoutdate;
								String date_cal = GetDateString(calendarCurrKW
										.get(i));
								if (timeRecords.get(j).carryoutdate
										.equals(GetDateString(calendarCurrKW
												.get(i)))) {
									holder.don
											.setTypeface(Typeface.DEFAULT_BOLD);
									kwFilled = true;
									break;
								}
							}
						} else {
							holder.don.setVisibility(View.GONE);
						}

					} else if (currCalendarWeekDay == 4) {
						if (chronikDays.contains(4)) {
							holder.mi.setVisibility(View.VISIBLE);
							holder.mi.setTypeface(Typeface.DEFAULT);

							for (int j = 0; j < timeRecords.size(); j++) {
								String carryoutdate = timeRecords
										.get(j).carryoutdate;
								String date_cal = GetDateString(calendarCurrKW
										.get(i));
								if (timeRecords.get(j).carryoutdate
										.equals(GetDateString(calendarCurrKW
												.get(i)))) {
									holder.mi
											.setTypeface(Typeface.DEFAULT_BOLD);
									kwFilled = true;
									break;
								}
							}
						} else {
							holder.mi.setVisibility(View.GONE);
						}

					} else if (currCalendarWeekDay == 3) {
						if (chronikDays.contains(3)) {
							holder.di.setVisibility(View.VISIBLE);
							holder.di.setTypeface(Typeface.DEFAULT);

							for (int j = 0; j < timeRecords.size(); j++) {
								if (timeRecords.get(j).carryoutdate
										.equals(GetDateString(calendarCurrKW
												.get(i)))) {
									holder.di
											.setTypeface(Typeface.DEFAULT_BOLD);
									kwFilled = true;
									break;
								}
							}
						} else {
							holder.di.setVisibility(View.GONE);
						}

					} else if (currCalendarWeekDay == 2) {
						if (chronikDays.contains(2)) {
							holder.mo.setVisibility(View.VISIBLE);
							holder.mo.setTypeface(Typeface.DEFAULT);

							for (int j = 0; j < timeRecords.size(); j++) {
								if (timeRecords.get(j).carryoutdate
										.equals(GetDateString(calendarCurrKW
												.get(i)))) {
									holder.mo
											.setTypeface(Typeface.DEFAULT_BOLD);
									kwFilled = true;
									break;
								}
							}
						} else {
							holder.mo.setVisibility(View.GONE);
						}

					}
				}
			}

			// The week label turns bold when at least one shown day of the week has a record.
			if (kwFilled)
				holder.kw.setTypeface(Typeface.DEFAULT_BOLD);
			else
				holder.kw.setTypeface(Typeface.DEFAULT);

			return convertView;

		}

		/**
		 * Row views for a week tab; inside ListAdapterKW this name means this class, not
		 * Chronik.ViewHolder.
		 */
		class ViewHolder {
			LinearLayout llMain;

			TextView kw;
			TextView currKW;
			TextView mo;
			TextView di;
			TextView mi;
			TextView don;
			TextView fr;
			TextView sa;
			TextView so;
			
		}

	}

	/**
	 * Uses the same dd.MM.yyyy pattern as carryoutdate, so the result can be compared to it as
	 * plain text.
	 */
	public String GetDateString(Calendar c) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		Date startDate = c.getTime();
		String dateStr = formatter.format(startDate);
		return dateStr;
	}

	/**
	 * Unlike getStartEndTime, a date that does not parse throws ParseException to the caller.
	 */
	public Calendar getCalendarFromString(String dateStr) throws ParseException {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy",
				Locale.GERMANY);
		cal.setTime(sdf.parse(dateStr));
		return cal;
	}

	/**
	 * Refreshes the date label about every 100 seconds on a background thread.
	 */
	class CountDownRunner implements Runnable {
		@Override
		public void run() {

			while (!Thread.currentThread().isInterrupted()) {
				try {
					doWork();
					Thread.sleep(100000); // Pause of 100 seconds
				} catch (InterruptedException e) {
					// Sleep clears the interrupt flag when it throws, so it is set again to end
					// the while loop; any other exception is ignored and the loop continues.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The label update is posted to the UI thread because views may only be changed there.
	 */
	public void doWork() {
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					Calendar dt = Calendar.getInstance(Locale.GERMANY);
					dt.set(Calendar.SECOND, 0);
					dt.set(Calendar.MONTH, dt.get(Calendar.MONTH)); 

					int hours = dt.get(Calendar.HOUR_OF_DAY);
					int minutes = dt.get(Calendar.MINUTE);
					int day = dt.get(Calendar.DAY_OF_MONTH);
					int month = dt.get(Calendar.MONTH);
					int year = dt.get(Calendar.YEAR);

					// Produces text such as "05. " followed by the month name and the year, the
					// month name coming from getMonth.
					String curTime = String.format("%02d. %s %d", day,
							getMonth(month), year);
					dateTime.setText(curTime);

				} catch (Exception e) {
				}
			}
		});
	}

	public String getMonth(int month) {
		// month is zero-based as from Calendar.MONTH, so 0 gives the first month name in the
		// default locale.
		return new DateFormatSymbols().getMonths()[month];

	}

	/**
	 * Opens Booking with the record id in the extra "currTimeRecID".
	 */
	public void OpenBookingForID(int id) {

		Intent i = new Intent(Chronik.this, Booking.class);
		i.putExtra("currTimeRecID", id);
		startActivity(i);

	}
}
