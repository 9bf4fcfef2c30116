/*
 * Shows the stored time records whose ids arrive in the comma-separated "ids" intent extra,
 * grouped under date headers, and lets the user open, delete or transmit each one. ReadTimeRecs
 * loads the stored JSON list and picks the requested records. GetSortedTimeRecords turns them into
 * a flat list of date strings and records, and TimeRecordingListAdapter renders that list with two
 * row types. FillListView reads the fields ReadTimeRecs fills, so delete, transmit and restart run
 * the pair in that order, while rotation runs FillListView alone. A background thread refreshes
 * the date text on the UI thread until onDestroy interrupts it.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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

public class TimeRecordSearchResults extends Activity {

    ListView vListView;
    TextView dateTime;

    TimeRecordingListAdapter adapter;

    private int action_down_x = 0;
    private int action_up_x = 0;
    private int difference = 0;
    /**
     * Picks the one-line (true) or two-line time format for rows; onConfigurationChanged sets it
     * and each new adapter copies it.
     */
    public boolean landscape = false;

    ArrayList<Calendar> calendars;
    ArrayList<Integer> ids = new ArrayList<Integer>();
    /**
     * Full stored list: it is what gets written back on delete and handed to transmission, so it
     * must hold every record, not just the shown ones.
     */
    ArrayList<TimeRecording> timeRecords = new ArrayList<TimeRecording>();
    /**
     * Subset named by the ids extra, in the order the ids are listed.
     */
    ArrayList<TimeRecording> timeRecordsToDisplay = new ArrayList<TimeRecording>();
    /**
     * Mixed list of date strings (header rows) and TimeRecording objects; a ListView position
     * indexes straight into it.
     */
    ArrayList timeRecordsAdapter;
    Thread myThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_record_search_results);
        // The runner's first update is posted to the UI thread, so it runs after onCreate returns
        // and dateTime has been looked up.
        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();

        calendars = new ArrayList<Calendar>();

        // Must precede FillListView, which reads timeRecords and timeRecordsToDisplay.
        ReadTimeRecs();

        vListView = (ListView) findViewById(R.id.vListView);
        dateTime = (TextView) findViewById(R.id.dateTime);

        FillListView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the interrupt flag that ends the CountDownRunner loop.
        myThread.interrupt();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload from storage on return to this screen so the rows reflect what is stored now.
        ReadTimeRecs();
        FillListView();
    }

    /**
     * An id with no stored record is skipped, so ids "4,9" with only record 9 stored yields one
     * row; each id takes the first record carrying it.
     */
    public void ReadTimeRecs()
    {
        String timeRecordJsonStr = null;

        try {
            // On an IOException the string stays null, Gson returns null for it, and FillListView
            // then treats the list as empty.
            timeRecordJsonStr = Helper.ReadData("moser_zeiterfassung_timerecords", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Type type = new TypeToken<ArrayList<TimeRecording>>(){}.getType();
        timeRecords = new Gson().fromJson(timeRecordJsonStr, type);

        ids = new ArrayList<Integer>();
        // Integer.valueOf throws on an empty or non-numeric part, so the extra must be integers
        // separated by commas without spaces.
        String[] idArr = getIntent().getExtras().getString("ids").split(",");
        for (int i = 0; i < idArr.length; i++)
        {
            ids.add(Integer.valueOf(idArr[i]));
        }

        timeRecordsToDisplay = new ArrayList<TimeRecording>();
        // The outer loop runs over ids to keep the caller's order; the break stops at the first
        // match.
        for (int i = 0; i < ids.size(); i++)
        {
            int currID = ids.get(i);
            for (int j = 0; j < timeRecords.size(); j++)
            {
                if (currID == timeRecords.get(j).id)
                {
                    timeRecordsToDisplay.add(timeRecords.get(j));
                    break;
                }
            }
        }

    }

    /**
     * With no stored records at all this clears the list and returns early. Each call registers
     * new listeners, replacing the previous ones.
     */
    public void FillListView()
    {
        // Tests the full stored list, not the displayed subset; an empty subset still gets an
        // adapter with zero rows.
        if (timeRecords == null || timeRecords.size() <= 0) {
            vListView.setAdapter(null);
            return;
        }

        // Position p in the ListView maps to timeRecordsAdapter.get(p), which both listeners below
        // rely on.
        timeRecordsAdapter = GetSortedTimeRecords(timeRecordsToDisplay);
        adapter = new TimeRecordingListAdapter(timeRecordsAdapter, landscape);
        vListView.setAdapter(adapter);

        vListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final TimeRecording currTimeRecord = (TimeRecording) timeRecordsAdapter.get(position);

                // Records with status 3 only offer removal from the list; any other status offers
                // delete or transmit.
                if(currTimeRecord.status != 3) {
                    final AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                            TimeRecordSearchResults.this);
                    builderSingle.setTitle("Eintrag übermitteln/löschen");

                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                            TimeRecordSearchResults.this, android.R.layout.simple_list_item_1);
                    arrayAdapter.add("Löschen");
                    arrayAdapter.add("Übermitteln");

                    builderSingle.setNegativeButton("Abbrechen",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // which is the index in arrayAdapter: 0 is delete, 1 is transmit.
                            switch (which) {
                                case 0:
                                    try {
                                        DeleteTimeRecord(currTimeRecord.id);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 1:
                                    // Transmission needs a wage rate as text or number, employees,
                                    // a voucher number and a voucher caption, with "-" counting as
                                    // missing for the last two; otherwise a notice is shown and
                                    // nothing is sent.
                                    if ((currTimeRecord.wagerate.isEmpty() && currTimeRecord.wagerateNumber.isEmpty()) || currTimeRecord.employees.isEmpty() || currTimeRecord.vouchernumber.isEmpty() || currTimeRecord.vouchernumber.equals("-") || currTimeRecord.voucherCaption.equals("-") || currTimeRecord.voucherCaption.isEmpty()) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(TimeRecordSearchResults.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                return;
                                            }
                                        });

                                        alert.setTitle("Hinweis");
                                        alert.setMessage("Bitte mindestens Arbeitszettel, Mitarbeiter und Lohnart angeben, um die Buchung zu exportieren.");
                                        alert.create();
                                        alert.show();
                                        break;
                                    }
                                    try {
                                        TransmitTimeRecord(currTimeRecord.id);
                                        // Reloads and redraws so the rows show whatever is stored
                                        // after transmission.
                                        ReadTimeRecs();
                                        FillListView();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    });
                    builderSingle.show();
                } else{
                    // OK deletes the record from storage; the negative button only closes the
                    // dialog.
                    AlertDialog.Builder alert = new AlertDialog.Builder(TimeRecordSearchResults.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                DeleteTimeRecord(currTimeRecord.id);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            return;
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final TimeRecording currTimeRecord = (TimeRecording) timeRecordsAdapter.get(position);
                // Opens the record by its id, not by its list position.
                OpenBookingForID(currTimeRecord.id);
            }
        });
    }

    /**
     * On a ParseException the calendar keeps its initial value, the current time, so an
     * unparseable date sorts as now.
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
     * After an ascending sort, each record is compared with the header at index 0: a later date
     * puts a new header and the record at the front, the same date puts the record right under
     * that header, so days come newest first and records within a day in reverse order. Example
     * with sorted A and B on day 1 and C on day 2: [d1, A], then [d1, B, A], then [d2, C, d1, B,
     * A].
     */
    public ArrayList GetSortedTimeRecords(ArrayList<TimeRecording> timeRecords) {

        // Copies so the sort does not reorder the caller's list.
        ArrayList<TimeRecording> timeRecordingsSorted = new ArrayList<TimeRecording>();
        int i;
        for (i = 0; i < timeRecords.size(); i++) {
            timeRecordingsSorted.add(timeRecords.get(i));
        }

        // Collections.sort is stable, so records of one day keep their input order until the
        // reversal below.
        Collections.sort(timeRecordingsSorted, new Comparator<TimeRecording>() {
            @Override
            public int compare(final TimeRecording record1, final TimeRecording record2) {

                Calendar date1 = getStartEndTime(record1.carryoutdate);
                Calendar date2 = getStartEndTime(record2.carryoutdate);

                return date1.compareTo(date2);
            }
        });

        ArrayList sortedArray = new ArrayList();

        for (i = 0; i < timeRecordingsSorted.size(); i++) {
            TimeRecording currTimeRecord = timeRecordingsSorted.get(i);

            if (sortedArray.size() > 0) {
                Date dateCurrRecord = null;
                Date dateInList = null;
                String dtCurrRecord = currTimeRecord.carryoutdate;
                // Index 0 always holds the newest header, since headers are only ever inserted at
                // the front.
                String dtInList = sortedArray.get(0).toString();
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    dateCurrRecord = format.parse(dtCurrRecord);
                    dateInList = format.parse(dtInList);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (dateCurrRecord.after(dateInList)) { // compare two dates
                    sortedArray.add(0, currTimeRecord.carryoutdate);
                    sortedArray.add(1, currTimeRecord);
                } else {
                    // Not after the header date means the same day, given the ascending sort.
                    sortedArray.add(1, currTimeRecord);
                }
            } else {
                sortedArray.add(currTimeRecord.carryoutdate);
                sortedArray.add(currTimeRecord);
            }
        }
        return sortedArray;
    }

    public void onClickMenu(View v)
    {
        this.finish();
    }

    /**
     * Removes from the full stored list and writes it back under the key ReadTimeRecs reads, then
     * reloads and redraws.
     */
    public void DeleteTimeRecord(int id) throws IOException {
        for (int i = 0; i < timeRecords.size(); i++)
        {
            if (timeRecords.get(i).id == id)
            {
                timeRecords.remove(i);
            }
        }

        Gson gson = new Gson();
        String jsonTimeRecords = gson.toJson(timeRecords);

        Helper.UpdateData("moser_zeiterfassung_timerecords", jsonTimeRecords, this);

        ReadTimeRecs();
        FillListView();
    }

    public void TransmitTimeRecord(int id) throws IOException {
        // Passes the full list and the id as a string; choosing the record is left to Helper.
        Helper.TransmitTimeRecord(timeRecords, String.valueOf(id), this);
    }

    /**
     * Row view cache kept as a keyed tag: item rows fill time, jobTicket and voucherNum, separator
     * rows fill only seperator.
     */
    public static class ViewHolder {
        public TextView time, jobTicket, voucherNum, seperator, delete, transmit;
        public LinearLayout swipeButton;
    }

    public String GetDateString(Calendar c) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        Date startDate = c.getTime();
        String dateStr = formatter.format(startDate);
        return dateStr;
    }

    /**
     * Unlike getStartEndTime, lets a ParseException reach the caller.
     */
    public Calendar getCalendarFromString(String dateStr) throws ParseException {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        cal.setTime(sdf.parse(dateStr));
        return cal;
    }

    /**
     * Posted with runOnUiThread because its caller is the background thread; any exception is
     * swallowed, so a failed update just leaves the old text.
     */
    public void doWork() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    Calendar dt = Calendar.getInstance(Locale.GERMANY);
                    dt.set(Calendar.SECOND, 0);
                    dt.set(Calendar.MONTH, dt.get(Calendar.MONTH));
                    int hour = dt.get(Calendar.HOUR_OF_DAY);
                    int minutes = dt.get(Calendar.MINUTE);
                    int day = dt.get(Calendar.DAY_OF_MONTH);
                    int month = dt.get(Calendar.MONTH);
                    int year = dt.get(Calendar.YEAR);

                    // Calendar months are 0-based, matching the index into getMonths().
                    String curTime = String.format("%02d. %s %d", day, getMonth(month), year);
                    dateTime.setText(curTime);

                } catch (Exception e) {

                }
            }
        });
    }

    public String getMonth(int month) {
        // Month names follow the device default locale, while the calendar uses Locale.GERMANY.
        return new DateFormatSymbols().getMonths()[month];
    }

    /**
     * Calls doWork, then sleeps 100000 ms (100 s), until the thread is interrupted.
     */
    class CountDownRunner implements Runnable {
        @Override
        public void run() {

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doWork();
                    Thread.sleep(100000);
                } catch (InterruptedException e) {
                    // Sleep clears the interrupt flag when it throws; setting it again is what
                    // ends the while loop.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Uses two view types so recycled row views are only reused for rows of the same kind.
     */
    public class TimeRecordingListAdapter extends BaseAdapter {

        public ArrayList timerecordList = new ArrayList();
        public boolean landscape = false;

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * getViewTypeCount must exceed every value getItemViewType returns, hence one more than
         * the highest type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        public TimeRecordingListAdapter(ArrayList timerecordList, boolean landscape) {
            this.landscape = landscape;
            this.timerecordList = timerecordList;
        }

        @Override
        public int getItemViewType(int position) {
            // Anything that is not a TimeRecording, i.e. the date strings, is a separator row.
            return timerecordList.get(position).getClass() == TimeRecording.class ? TYPE_ITEM : TYPE_SEPARATOR;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        /**
         * Initialised when the adapter is constructed, which only happens in FillListView after
         * the activity is set up.
         */
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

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
            // Row id is just the position; the listeners read the record id from the item itself.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            ViewHolder holder;

            // A recycled convertView always has the same type, so the holder read from its tag has
            // the fields this type needs.
            if (convertView == null) {
                holder = new ViewHolder();

                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(
                                R.layout.time_record_view, null);
                        holder.time = (TextView) convertView
                                .findViewById(R.id.textViewTime);
                        holder.jobTicket = (TextView) convertView.findViewById(R.id.jobTicket);
                        holder.voucherNum = (TextView) convertView.findViewById(R.id.voucherNum);
                        holder.swipeButton = (LinearLayout) convertView.findViewById(R.id.swipeButton);
                        holder.delete = (TextView) convertView.findViewById(R.id.tvDelete);
                        holder.transmit = (TextView) convertView.findViewById(R.id.tvSend);
                        break;

                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(
                                R.layout.time_record_seperator, null);
                        holder.seperator = (TextView) convertView
                                .findViewById(R.id.textView);
                        // swallow clicks on separator rows
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        break;
                }
                // A keyed tag keeps the holder apart from the plain tag that item rows set to
                // their position below.
                convertView.setTag(R.layout.time_record_view, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.layout.time_record_view);
            }

            switch (type) {
                case TYPE_ITEM:
                    TimeRecording timeRecording = (TimeRecording) timerecordList.get(position);

                    holder.voucherNum.setText(timeRecording.vouchernumber);

                    if (!timeRecording.voucherCaption.equals("-"))
                        holder.jobTicket.setText(String.format("(%s)", timeRecording.voucherCaption));
                    else
                        holder.jobTicket.setText("-");

                    // quantity must contain a comma: the part before it is hours, the part after
                    // it minutes, matching the Std./Min. labels.
                    String[] quantities = timeRecording.quantity.split(",");
                    String quantity1 = quantities[0];
                    String quantity2 = quantities[1];

                    // Status 0 and 1 show green, any other status black.
                    if (timeRecording.status == 1)
                        holder.time.setTextColor(getResources().getColor(R.color.moser_green));
                    else if (timeRecording.status == 0)
                        holder.time.setTextColor(getResources().getColor(R.color.moser_green));
                    else
                        holder.time.setTextColor(getResources().getColor(R.color.black));

                    // substring drops the last three characters of each time, e.g. the seconds of
                    // an hh:mm:ss value; landscape keeps the duration on the same line, portrait
                    // moves it to a second line.
                    if (landscape)
                        holder.time.setText(String.format("%s - %s Uhr (%s Std. %s Min.)", timeRecording.startofwork.substring(0, timeRecording.startofwork.length()-3), timeRecording.endofwork.substring(0, timeRecording.endofwork.length()-3), quantity1, quantity2));
                    else
                        holder.time.setText(String.format("%s - %s Uhr\n(%s Std. %s Min.)", timeRecording.startofwork.substring(0, timeRecording.startofwork.length()-3), timeRecording.endofwork.substring(0, timeRecording.endofwork.length()-3), quantity1, quantity2));

                    convertView.setTag(position);
                    break;

                case TYPE_SEPARATOR:
                    Date dateCurrRecord = null;
                    Date dateToday = null;
                    String dtCurrRecord = timerecordList.get(position).toString();
                    Calendar c = Calendar.getInstance(Locale.GERMANY);
                    // Builds today in the same dd.MM.yyyy form as the headers, with +1 because
                    // MONTH is 0-based; parsing both strings compares dates without time.
                    String dtToday = String.format("%02d.%02d.%04d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                    try {
                        dateCurrRecord = format.parse(dtCurrRecord);
                        dateToday = format.parse(dtToday);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Today's header reads "Heute"; other days show their date string.
                    if (dateToday.compareTo(dateCurrRecord) == 0)
                        holder.seperator.setText("Heute");
                    else
                        holder.seperator.setText(timerecordList.get(position).toString());

                    break;
            }
            return convertView;
        }
    }

    public void OpenBookingForID(int id)
    {
        // Booking receives the record id under the extra currTimeRecID.
        Intent intent = new Intent(TimeRecordSearchResults.this, Booking.class);
        intent.putExtra("currTimeRecID", id);

        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Rebuilds the adapter so rows switch to the matching time format; other orientations
            // leave the list unchanged.
            landscape = true;
            FillListView();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
            FillListView();
        }
    }
}
