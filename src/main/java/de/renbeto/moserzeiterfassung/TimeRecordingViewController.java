/*
 * Runs the main time-tracking screen: a running stopwatch with editable start, end and duration,
 * and a list of stored time entries grouped under date headers. When opened with a VIEW intent, it
 * first tries to import the attached data in three ways: as a zip archive, as gzip and as plain
 * XML. Each result goes to LoadData. Start, end and duration live in hour and minute fields that
 * use 99 for "not set". The play button, the three time pickers and a return from another screen
 * fill these fields, and once enough is known SetCurrRecord turns them into a stored TimeRecording
 * through AddCurrentTimeRecord. Entries are kept as a Gson JSON array through Helper.ReadData and
 * Helper.UpdateData, and adding or deleting an entry ends with FillListView rebuilding the adapter
 * from GetSortedTimeRecords.
 */
package de.renbeto.moserzeiterfassung;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.common.Common;
import de.renbeto.common.Helper;
import de.renbeto.common.LoadData;
import de.renbeto.objects.TimeRecording;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The activity also acts as the date-set listener handed to TimePickerFragment. The fragment casts
 * that listener back to this class to build its dialog, so the listener it receives must be this
 * activity.
 */
public class TimeRecordingViewController extends FragmentActivity implements DatePickerDialog.OnDateSetListener {
    TextView dateTime;
    ImageView play;
    TextView currTime;
    TextView startTime;
    TextView endTime;
    TextView jobTicket;
    TimeRecordingListAdapter adapter;
    TextView menu;
    /**
     * Flat list built by GetSortedTimeRecords that mixes date header strings with TimeRecording
     * objects; the adapter tells them apart by each element's class.
     */
    ArrayList timeRecordsAdapter;
    ListView listView;
    /**
     * All stored entries as read from JSON. ReadTimeRecs can set this to null when nothing is
     * stored, which is why callers test for null before using it.
     */
    ArrayList<TimeRecording> timeRecords = new ArrayList<TimeRecording>();
    /**
     * Entry being prepared for the running or edited record. AddCurrentTimeRecord fills in its
     * times, appends it to timeRecords and then sets this field back to null, so the next start
     * builds a new object.
     */
    TimeRecording timeRecording;
    /**
     * Start and end instants of the current record; durations are computed as end minus start in
     * milliseconds, and getCurrentTimeFromMillis may move end forward by a day.
     */
    Calendar start;
    Calendar end;
    TextView tvVoucherNum;
    TextView tvJobTicket;
    /**
     * Ids of the three pickers. showDateDialog passes one of them as the fragment tag, and
     * TimePickerFragment parses the tag back to choose which dialog to build.
     */
    static final int START_ID = 999;
    static final int END_ID = 777;
    static final int DURATION_ID = 888;
    /**
     * Remembers which picker is open, so the shared timePickerListener knows whether the chosen
     * time is a start, an end or a duration.
     */
    int selectedTimeDialog = START_ID;
    /**
     * Drives the once-per-second elapsed-time display. It is null while no record is counting, and
     * the picker handler tests for null to decide whether to start counting.
     */
    Timer timer;
    /**
     * The six hour and minute fields use 99 as "not set". Every decision below checks for 99, and
     * SetCurrRecord puts all six back to 99 after storing a record.
     */
    int startHour = 99;
    int startMinute = 99;
    int endHour = 99;
    int endMinute = 99;
    int currHour = 99;
    int currMinute = 99;
    /**
     * Elapsed milliseconds for the running record; each timer tick first displays it and then adds
     * 1000.
     */
    long count;
    /**
     * Caches the child views of one list row so getView need not look them up again. Entry rows
     * fill the time, ticket, number and button fields, and header rows fill only seperator.
     */
    public static class ViewHolder
    {
        public TextView time;
        public TextView jobTicket;
        public TextView voucherNum;
        public TextView seperator;
        public TextView delete;
        public TextView transmit;
        public LinearLayout swipeButton;
    }

    boolean second = false;
    Context mContext;
    RelativeLayout rlJobTicket;
    /**
     * Counts onTimeSet calls since the last picker was opened. The listener acts only on even
     * counts, so after showDateDialog resets the count to 0 the first callback is handled and a
     * second one from the same dialog is ignored.
     */
    int noOfTimesCalled = 0;

    private int action_down_x = 0;
    private int action_up_x = 0;
    private int difference = 0;
    /**
     * Set by a picker's cancel button; onTimeSet ignores the chosen time while it is true, and
     * createTimePickerDialog clears it for every new dialog.
     */
    boolean abbrechen = false;
    private ViewStub inflate_stub;
    /**
     * Selects the one-line row text in landscape; onConfigurationChanged sets it and FillListView
     * passes it into each new adapter.
     */
    public boolean landscape = false;

    /**
     * Last saved record. It serves as the template for each new entry and carries the values
     * edited on the Booking screen back into this screen. ReadTimeRecs replaces a missing one with
     * an empty TimeRecording.
     */
    TimeRecording lastRecord = new TimeRecording();
    /**
     * Weekday list loaded by ProofDayList; it is filled with 1 to 7 when nothing is stored.
     */
    ArrayList<Integer> dayList = new ArrayList<Integer>();
    /**
     * Background thread that runs CountDownRunner; onDestroy interrupts it to end its loop.
     */
    Thread myThread;

    /**
     * Order of work: import any attached data, ensure the day list, load stored entries and prune
     * old ones, wire the views and listeners, fill the list, then start the thread that shows the
     * date.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_recording_view);

        // Get the message from the intent
        if(getIntent().getAction().contentEquals("android.intent.action.VIEW"))
        {
            // First attempt: read the intent data as a zip archive and copy one of its entries
            // into a file in the app's folder on external storage.
            ZipInputStream oZipStream = null;
            FileOutputStream out = null;
            try
            {
                oZipStream = new ZipInputStream(getContentResolver().openInputStream(getIntent().getData()));

                // The folder is created when it is missing, so the FileOutputStream below can open
                // its file.
                String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/moser_zeiterfassung";
                File dir = new File(file_path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // This file is overwritten on every zip import and read back by
                // ReadLastImportedZipXML.
                File file = new File(dir, "moser_zeiterfassung_last_xml_import_zip.txt");
                out = new FileOutputStream(file);

                ZipEntry oZipEntry = null;
                long iSize = 0;

                // Reads entries until one yields bytes. Directories are skipped, an empty entry
                // leaves iSize at 0 so the loop moves on, and a null entry means the archive is
                // exhausted. As a result only the first entry that copies at least one byte ends
                // the loop.
                while(iSize == 0) {

                    oZipEntry = oZipStream.getNextEntry();
                    if(oZipEntry == null) { break; }
                    if(oZipEntry.isDirectory()) { continue; }

                    // copyLarge returns the number of bytes copied, which is what the loop
                    // condition tests.
                    iSize = IOUtils.copyLarge(oZipStream, out);
                    oZipStream.closeEntry();
                }

                oZipStream.close();

                // Reads the extracted file back as UTF-8 text and hands it to LoadData.
                LoadData loadData = new LoadData(this, ReadLastImportedZipXML());
            }
            catch(Exception e)
            {
                System.out.println("Error unzip: " + e.getMessage());
            }
            finally
            {
                // closeQuietly ignores null and already closed streams, so the finally block works
                // whether or not the try reached its own close.
                IOUtils.closeQuietly(oZipStream);
                IOUtils.closeQuietly(out);
            }
        }

        if(getIntent().getAction().contentEquals("android.intent.action.VIEW"))
        {
            // Second attempt: read the same data as gzip, decompress it in 1024-byte chunks into a
            // second file and pass that file's text to LoadData.
            byte[] buffer = new byte[1024];
            InputStream content = null;
            FileOutputStream out = null;
            try{
                content = getContentResolver().openInputStream(getIntent().getData());
                // The GZIPInputStream wraps the content stream, so closing content in the finally
                // block also ends this attempt when an exception left gzis open.
                GZIPInputStream gzis = new GZIPInputStream(content);

                String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/moser_zeiterfassung";
                File dir = new File(file_path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(dir, "moser_zeiterfassung_last_xml_import.txt");
                out = new FileOutputStream(file);

                int len;
                // read returns -1 at end of stream; the test for greater than 0 also stops on a
                // 0-byte read.
                while ((len = gzis.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                gzis.close();
                out.close();
                // The decompressed text is read back through ReadLastImportedXML before it goes to
                // LoadData, so the file on disk and the loaded data match.
                LoadData loadData = new LoadData(this, ReadLastImportedXML());
            }catch(IOException e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(content);
                IOUtils.closeQuietly(out);
            }
        }

        // Third attempt: parse the data as plain XML into a DOM, serialize the DOM back to a
        // string and pass that to LoadData together with the extra argument 1.
        if(getIntent().getAction().contentEquals("android.intent.action.VIEW"))
        {

            InputStream attachment = null;
            try {

                attachment = getContentResolver().openInputStream(getIntent().getData());

                Document doc = DocumentBuilderFactory
                        .newInstance().newDocumentBuilder().parse(attachment);

                attachment.close();


                // getStringFromDocument returns null when serialization fails, and that null is
                // passed on as it is.
                String docString = getStringFromDocument(doc);
                LoadData loadData = new LoadData(this, docString, 1);


            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            } catch (SAXException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                IOUtils.closeQuietly(attachment);
            }
        }


        // The day list is ensured before the stored entries are loaded.
        ProofDayList();
        ReadTimeRecs();

        // ReadTimeRecs can leave timeRecords null when nothing is stored, hence the null check
        // before pruning by history.
        if(timeRecords != null)
        {
            if(timeRecords.size() > 0)
                try {
                    // Old entries are removed and the shorter list is saved before the list view
                    // is filled below.
                    deleteTimeRecordsByHistory();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // The menu label opens MainActivity.
        menu = (TextView)findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(TimeRecordingViewController.this, MainActivity.class);
                startActivity(myIntent);
            }
        });


        tvVoucherNum = (TextView)findViewById(R.id.voucherNum);
        tvJobTicket = (TextView)findViewById(R.id.jobTicket);


        listView = (ListView)this.findViewById(R.id.listView);
        play = (ImageView)findViewById(R.id.imagePlay);
        // The play button's tag holds its state: "1" for idle and "2" for running. SetCurrRecord
        // sets "0" briefly while it stores a record.
        play.setTag("1");
        currTime = (TextView)findViewById(R.id.currTime);
        // Tapping the duration, start or end label opens the matching picker. The id passed
        // decides both the dialog that is built and how onTimeSet uses the chosen time.
        currTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(DURATION_ID);
            }
        });


        startTime = (TextView)findViewById(R.id.startTime);
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(START_ID);
            }
        });



        endTime = (TextView)findViewById(R.id.endTime);
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog(END_ID);
            }
        });
        // jobTicket and tvJobTicket are looked up with the same id, so both fields refer to the
        // same view.
        jobTicket = (TextView)findViewById(R.id.jobTicket);
        dateTime = (TextView)findViewById(R.id.dateTime);

        // Opens the SelectTimeRecords screen.
        TextView selectJobTicket = (TextView)findViewById(R.id.selectJobTicket);
        selectJobTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(TimeRecordingViewController.this, SelectTimeRecords.class);
                startActivity(myIntent);
            }
        });

        // The list is filled once before the date thread starts.
        FillListView();

        // CountDownRunner runs on this background thread and updates the date label through
        // runOnUiThread.
        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While running (tag "2"), the record is stored unless the shown duration is zero.
                // In that case a dialog appears and the timer keeps counting.
                if(play.getTag().equals("2"))
                {
                    if(!currTime.getText().toString().contains("00 Std. 00"))
                    {
                        SetCurrRecord();
                    }
                    else
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(TimeRecordingViewController.this).create();
                        alertDialog.setTitle("Start- und Endzeit identisch");
                        alertDialog.setMessage("Startzeit und Endzeit sind identisch. Bitte wählen Sie ein Datum in der Detailansicht aus.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }
                else
                {
                    // Setze Start, Ende und aktuelle Zeit auf 99
                    startMinute = 99;
                    startHour = 99;
                    currMinute = 99;
                    currHour = 99;
                    endMinute = 99;
                    endHour = 99;
                    // Clearing all six fields first makes StartCurrRecord take the current time as
                    // start and 0 as duration.
                    StartCurrRecord();
                }

            }
        });

        // Tapping the job ticket area copies the times entered so far into lastRecord, saves it
        // and opens Booking to edit the current entry.
        rlJobTicket = (RelativeLayout)findViewById(R.id.rlJobTicket);
        rlJobTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When Helper.connection returns false, only a notice dialog is shown and nothing
                // is saved.
                if(Helper.connection(TimeRecordingViewController.this)) {

                    // Nothing is done while start, duration and end are all unset.
                    if (startMinute == 99 && currMinute == 99 && endMinute == 99)
                    {

                    }
                    else
                    {
                        if (lastRecord != null) {
                            try {

                                // Times are stored as "HH:MM:00" text; for example, hour 8 and
                                // minute 5 give "08:05:00".
                                if(startHour != 99)
                                    lastRecord.startofwork = String.format("%02d:%02d:00", startHour, startMinute);

                                // Without an end, the end is derived from start plus duration; for
                                // example, start 08:15 and duration 01:30 give "09:45:00".
                                if (endHour != 99)
                                    lastRecord.endofwork = String.format("%02d:%02d:00", endHour, endMinute);
                                else if(start != null)
                                {
                                    // The duration in milliseconds is (h*3600 + m*60)*1000, so 1 h
                                    // 30 min gives 5,400,000.
                                    long currentDurationInHours = ((currHour * 60 * 60) + (currMinute * 60)) * 1000;
                                    long endTimeCount = start.getTimeInMillis() + currentDurationInHours;
                                    Calendar lastDate = Calendar.getInstance();
                                    Calendar currTime = getDate(endTimeCount, "dd.MM.yyyy hh:mm");

                                    int minute = currTime.get(Calendar.MINUTE);
                                    int hour = currTime.get(Calendar.HOUR_OF_DAY);

                                    lastRecord.endofwork = String.format("%02d:%02d:00", hour, minute);

                                }
                                if (currMinute != 99)
                                    lastRecord.time = String.format("%02d:%02d:00", currHour, currMinute);

                                if (start != null) {
                                    // carryoutdate uses the record date kept in Common, with
                                    // Calendar's zero-based month shifted by one into dd.MM.yyyy
                                    // form.
                                    lastRecord.carryoutdate = String.format("%02d.%02d.%04d", Common.currentCarryOutDate.get(Calendar.DATE), Common.currentCarryOutDate.get(Calendar.MONTH) + 1, Common.currentCarryOutDate.get(Calendar.YEAR));
                                }
                                // quantity puts a comma between hours and minutes, for example
                                // "01,30". The list adapter splits it on that comma.
                                if (currMinute != 99)
                                    lastRecord.quantity = String.format("%02d,%02d", currHour, currMinute);

                                if (lastRecord != null) {
                                    // lastRecord is saved before Booking opens, so the edited
                                    // values are available there.
                                    SaveCurrRecord();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Intent myIntent = new Intent(TimeRecordingViewController.this, Booking.class);
                        myIntent.putExtra("currTimeRecID", 111111191); // 191 ID für aktuellen Zeiteintrag
                        // The extras mark the current entry as the one being changed and pass the
                        // shown start and end labels as text.
                        myIntent.putExtra("changeCurrTimeRecord", true);
                        myIntent.putExtra("startTime", startTime.getText().toString());
                        myIntent.putExtra("endTime", endTime.getText().toString());
                        startActivity(myIntent);
                    }

                }else{
                    final AlertDialog.Builder alert = new AlertDialog.Builder(TimeRecordingViewController.this)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    alert.setTitle("Kein Zugriff auf internen Speicher");
                    alert.setMessage("Bitte stellen Sie sicher, dass ein Zugriff auf den internen Speicher des Geräts erfolgen kann.");

                    alert.create();
                    alert.show();
                }
            }
        });

    }



    /**
     * Finishes the running record. It stops the timer, fills in a missing end as start plus
     * duration, appends the entry through AddCurrentTimeRecord, then clears all times and labels
     * back to the idle state. start must be set whenever endHour is still 99.
     */
    public void SetCurrRecord()
    {
        // cancel stops further ticks; timer is set to null at the end so a later pick can start a
        // new one.
        if(timer != null)
            timer.cancel();

        play.setImageResource(R.drawable.add_to_list);
        play.setTag("0");

        if(endHour == 99 && endMinute == 99)
        {
            // The end is start plus duration in milliseconds, and Calendar carries it into the
            // next day when needed; for example, 22:30 plus 02:00 gives 00:30.
            long currentDurationInHours = ((currHour * 60 * 60) + (currMinute * 60)) * 1000;
            long endTimeCount = start.getTimeInMillis() + currentDurationInHours;
            end = getDate(endTimeCount, "dd.MM.yyyy hh:mm");
            endHour = end.get(Calendar.HOUR_OF_DAY);
            endMinute = end.get(Calendar.MINUTE);
            endTime.setText(String.format("Ende: %02d:%02d Uhr", endHour, endMinute));
            endTime.setTextColor(getResources().getColor(R.color.red));
        }

        // An I/O error while saving is only printed, and the screen is reset anyway.
        try {
            AddCurrentTimeRecord();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // All six fields go back to 99, so the next start and the next picker treat every value as
        // unset.
        startHour = 99;
        startMinute = 99;
        currHour = 99;
        currMinute = 99;
        endHour = 99;
        endMinute = 99;

        startTime.setText("Beginn: --:-- Uhr");
        startTime.setTextColor(getResources().getColor(R.color.black));
        currTime.setText("-- Std. -- Min.");
        currTime.setTextColor(getResources().getColor(R.color.black));
        endTime.setText("Ende: --:-- Uhr");
        endTime.setTextColor(getResources().getColor(R.color.black));
        tvVoucherNum.setText("-");
        jobTicket.setText("-");
        // The play button returns to idle, so its next tap calls StartCurrRecord.
        play.setImageResource(R.drawable.play);
        play.setTag("1");
        timer = null;

    }

    /**
     * Starts a new running record from the play button. It saves lastRecord with the images of the
     * entry in progress, seeds a fresh timeRecording from lastRecord, takes now as start when none
     * is set, and starts the one-second timer.
     */
    public void StartCurrRecord()
    {
        // Hole das aktuelle Datum und speichere es
        Common.currentImages = "";
        // Resets the shared record date and images, and clears the edit flag that onRestart
        // checks.
        Common.currentCarryOutDate = Calendar.getInstance();
        Common.changeCurrTimeRecord = false;

        if (lastRecord != null) {
            try {

                // lastRecord takes the images of the entry still being prepared, or an empty
                // string when there is none, before it is saved.
                if (timeRecording != null) {
                    lastRecord.images = timeRecording.images;
                }
                else
                    lastRecord.images = "";

                SaveCurrRecord();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        timeRecording = new TimeRecording();
        // Values carry over from lastRecord only when it has a record date. The ticket and wage
        // rate are copied only if Helper still reports them; otherwise the placeholders "-" and
        // "Lohnart" are used.
        if(lastRecord != null && !lastRecord.carryoutdate.equals("")) {
            timeRecording.classification = lastRecord.classification;
            timeRecording.key = lastRecord.key;
            timeRecording.employees = lastRecord.employees;

            if(Helper.jobTicketExist(TimeRecordingViewController.this, lastRecord.vouchernumber))
            {
                timeRecording.vouchernumber = lastRecord.vouchernumber;
                timeRecording.voucherCaption = lastRecord.voucherCaption;
            }
            else
            {
                timeRecording.vouchernumber = "-";
                timeRecording.voucherCaption = "-";
            }

            if(Helper.wagerateExist(TimeRecordingViewController.this, lastRecord.wagerate))
            {
                timeRecording.wagerate = lastRecord.wagerate;
                timeRecording.wagerateClassification = lastRecord.wagerateClassification;
                timeRecording.wagerateNumber = lastRecord.wagerateNumber;
            }
            else
            {
                timeRecording.wagerate = "Lohnart";
                timeRecording.wagerateClassification = "";
                timeRecording.wagerateNumber = "";
            }

            timeRecording.place = lastRecord.place;
            timeRecording.placeLatLng = lastRecord.placeLatLng;
        }
        else {
            // Defaults for a first record: classification 2, empty texts and the same placeholders
            // for ticket and wage rate.
            timeRecording.classification = 2;
            timeRecording.key = "";
            timeRecording.employees = "";
            timeRecording.vouchernumber = "-";
            timeRecording.voucherCaption = "-";

            timeRecording.wagerate = "Lohnart";
            timeRecording.wagerateClassification = "";
            timeRecording.wagerateNumber = "";

            timeRecording.place = "";
            timeRecording.placeLatLng = "";
        }
        // Common.currentImages was set to an empty string at the top of this method.
        timeRecording.images = Common.currentImages;

        // A running record has no end yet, so the end is cleared.
        endHour = 99;
        endMinute = 99;
        endTime.setText("Ende: --:-- Uhr");
        endTime.setTextColor(getResources().getColor(R.color.red));

        // When no start was picked, the start is the current time with seconds cleared.
        if(startHour == 99 && startMinute == 99)
        {
            start = Calendar.getInstance(Locale.GERMANY);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MONTH, start.get(Calendar.MONTH)+1);
            startHour = start.get(Calendar.HOUR_OF_DAY);
            startMinute = start.get(Calendar.MINUTE);
            startTime.setText(String.format("Beginn: %02d:%02d Uhr", startHour, startMinute));
            startTime.setTextColor(getResources().getColor(R.color.red));
        }

        // The count starts at 0, or at a duration picked earlier converted to milliseconds so the
        // timer continues from it; for example, 00:45 gives 2,700,000.
        if(currHour == 99 && currMinute == 99)
        {
            count = 0;
            currHour = 0;
            currMinute = 0;
            currTime.setText("00 Std. 00 Min.");
            currTime.setTextColor(getResources().getColor(R.color.red));
        }
        else
        {
            count = ((currHour * 60 * 60) + (currMinute * 60)) * 1000;
            currTime.setText(String.format("%02d Std. %02d Min.", currHour, currMinute));
            currTime.setTextColor(getResources().getColor(R.color.red));

        }

        // A new Timer is created for every start; startCurrentTimer needs timer to be non-null.
        timer = new Timer();
        startCurrentTimer();
        play.setImageResource(R.drawable.add_to_list);
        play.setTag("2");

        // lastRecord's ticket is shown only if it is not "-" and Helper still reports it;
        // otherwise both labels show "-".
        if(lastRecord != null && !lastRecord.vouchernumber.equals("-")) {

            if (Helper.jobTicketExist(TimeRecordingViewController.this, lastRecord.vouchernumber)) {
                tvVoucherNum.setText(lastRecord.vouchernumber);
                tvJobTicket.setText(lastRecord.voucherCaption);

            } else {
                tvVoucherNum.setText("-");
                tvJobTicket.setText("-");
            }
        }
        else
        {
            tvVoucherNum.setText("-");
            tvJobTicket.setText("-");

        }
    }

    /**
     * Loads the stored day list. If it is missing or empty, it is filled with 1 to 7 and saved
     * together with the chronik and receiver values just read.
     */
    public void ProofDayList()
    {
        dayList = Helper.GetSharedDays(TimeRecordingViewController.this);
        String receiver = Helper.GetSharedReceiver(TimeRecordingViewController.this);
        int chronik = Helper.GetSharedChronik(TimeRecordingViewController.this);

        if(dayList == null)
        {
            dayList = new ArrayList<Integer>();
        }
        if(dayList.size() <= 0)
        {
            dayList.add(1);
            dayList.add(2);
            dayList.add(3);
            dayList.add(4);
            dayList.add(5);
            dayList.add(6);
            dayList.add(7);
            Helper.SaveOptions(TimeRecordingViewController.this, dayList, chronik, receiver);
        }
    }

    /**
     * Reloads the entry list and the last record from their stored JSON strings. A read error
     * leaves the string null, and Gson returns null for null input. So timeRecords can become
     * null, while lastRecord falls back to an empty TimeRecording.
     */
    public void ReadTimeRecs()
    {
        String timeRecordJsonStr = null;
        String timeRecordJsonStrLastRecord = null;

        try {
            timeRecordJsonStr = Helper.ReadData("moser_zeiterfassung_timerecords", TimeRecordingViewController.this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            timeRecordJsonStrLastRecord = Helper.ReadData("moser_zeiterfassung_last_record", TimeRecordingViewController.this);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The TypeToken keeps the generic element type, so Gson builds TimeRecording objects
        // rather than maps.
        Type type = new TypeToken<ArrayList<TimeRecording>>() {
        }.getType();

        timeRecords = new Gson().fromJson(timeRecordJsonStr, type);
        lastRecord = new Gson().fromJson(timeRecordJsonStrLastRecord, TimeRecording.class);
        if(lastRecord == null)
            lastRecord = new TimeRecording();
    }

    /**
     * Reads back, as UTF-8 text, the file written by the gzip import; it throws if the file does
     * not exist.
     */
    public static String ReadLastImportedXML() throws Exception
    {
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/moser_zeiterfassung";
        File dir = new File(file_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "moser_zeiterfassung_last_xml_import.txt");
        FileInputStream fin = new FileInputStream(file);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();

        return ret;
    }

    /**
     * Reads back the file written by the zip import in the same way.
     */
    public static String ReadLastImportedZipXML() throws Exception
    {
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/moser_zeiterfassung";
        File dir = new File(file_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "moser_zeiterfassung_last_xml_import_zip.txt");
        FileInputStream fin = new FileInputStream(file);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();

        return ret;
    }


    /**
     * Reads the stream line by line and appends "\n" after each line. Any line ending therefore
     * becomes "\n", the result ends with one, and an empty stream gives an empty string.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }



    /**
     * The interrupt lets CountDownRunner leave its sleep and its loop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        myThread.interrupt();
    }

    /**
     * Runs when the user returns to this screen. It reloads and redraws the list. If
     * Common.changeCurrTimeRecord is set, it copies the edited lastRecord into the current entry
     * and then applies any start or end change signalled through Common flags.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        ReadTimeRecs();
        FillListView();

        // Update with new jobticket data
        if(Common.changeCurrTimeRecord)
        {
            // Nothing is copied while no time is set.
            if (startMinute == 99 && currMinute == 99 && endMinute == 99)
            {

            }
            else {

                if (lastRecord != null) {
                    // An end entered alone, before now, starts no record; Booking's details need one.
                    if (timeRecording == null)
                        timeRecording = new TimeRecording();
                    // Both branches save lastRecord and copy the same fields into timeRecording.
                    // The "-" branch also resets the ticket labels to "-" at its end.
                    if (!lastRecord.vouchernumber.equals("-")) {
                        try {
                            SaveCurrRecord();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        tvVoucherNum.setText(lastRecord.vouchernumber);
                        tvJobTicket.setText(lastRecord.voucherCaption);

                        // The images now kept in Common replace those on the current entry.
                        timeRecording.images = Common.currentImages;

                        if (Helper.wagerateExist(TimeRecordingViewController.this, lastRecord.wagerate)) {
                            timeRecording.wagerate = lastRecord.wagerate;
                            timeRecording.wagerateClassification = lastRecord.wagerateClassification;
                            timeRecording.wagerateNumber = lastRecord.wagerateNumber;
                        } else {
                            timeRecording.wagerate = "Lohnart";
                            timeRecording.wagerateClassification = "";
                            timeRecording.wagerateNumber = "";
                        }

                        timeRecording.classification = lastRecord.classification;
                        timeRecording.key = lastRecord.key;
                        // %02d pads only to two digits, so a four-digit year is printed in full
                        // and the result keeps the dd.MM.yyyy shape that the parsers expect.
                        timeRecording.carryoutdate = String.format("%02d.%02d.%02d", Common.currentCarryOutDate.get(Calendar.DATE), Common.currentCarryOutDate.get(Calendar.MONTH) + 1, Common.currentCarryOutDate.get(Calendar.YEAR));
                        timeRecording.employees = lastRecord.employees;
                        if (Helper.jobTicketExist(TimeRecordingViewController.this, lastRecord.vouchernumber)) {
                            timeRecording.vouchernumber = lastRecord.vouchernumber;
                            timeRecording.voucherCaption = lastRecord.voucherCaption;
                        } else {
                            timeRecording.vouchernumber = "-";
                            timeRecording.voucherCaption = "-";
                        }

                        timeRecording.place = lastRecord.place;
                        timeRecording.placeLatLng = lastRecord.placeLatLng;
                    } else {
                        try {
                            SaveCurrRecord();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        tvVoucherNum.setText(lastRecord.vouchernumber);
                        tvJobTicket.setText(lastRecord.voucherCaption);

                        timeRecording.images = Common.currentImages;

                        if (Helper.wagerateExist(TimeRecordingViewController.this, lastRecord.wagerate)) {
                            timeRecording.wagerate = lastRecord.wagerate;
                            timeRecording.wagerateClassification = lastRecord.wagerateClassification;
                            timeRecording.wagerateNumber = lastRecord.wagerateNumber;
                        } else {
                            timeRecording.wagerate = "Lohnart";
                            timeRecording.wagerateClassification = "";
                            timeRecording.wagerateNumber = "";
                        }

                        timeRecording.classification = lastRecord.classification;
                        timeRecording.key = lastRecord.key;
                        timeRecording.carryoutdate = String.format("%02d.%02d.%02d", Common.currentCarryOutDate.get(Calendar.DATE), Common.currentCarryOutDate.get(Calendar.MONTH) + 1, Common.currentCarryOutDate.get(Calendar.YEAR));
                        timeRecording.employees = lastRecord.employees;
                        if (Helper.jobTicketExist(TimeRecordingViewController.this, lastRecord.vouchernumber)) {
                            timeRecording.vouchernumber = lastRecord.vouchernumber;
                            timeRecording.voucherCaption = lastRecord.voucherCaption;
                        } else {
                            timeRecording.vouchernumber = "-";
                            timeRecording.voucherCaption = "-";
                        }

                        timeRecording.place = lastRecord.place;
                        timeRecording.placeLatLng = lastRecord.placeLatLng;

                        tvVoucherNum.setText("-");
                        tvJobTicket.setText("-");
                    }
                }
            }

            // The start was changed elsewhere. start is rebuilt from lastRecord.startofwork
            // ("HH:MM:SS", with characters 0-1 as hour and 3-4 as minute) on the stored record
            // date, and end gets the same date.
            if(Common.changeCurrTimeRecordStartTime)
            {
                Common.changeCurrTimeRecordStartTime = false;
                start = Calendar.getInstance();

                start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(lastRecord.startofwork.substring(0,2)));
                start.set(Calendar.MINUTE, Integer.valueOf(lastRecord.startofwork.substring(3,5)));
                start.set(Calendar.DAY_OF_MONTH, Common.currentCarryOutDate.get(Calendar.DATE));
                start.set(Calendar.MONTH, Common.currentCarryOutDate.get(Calendar.MONTH));
                start.set(Calendar.YEAR, Common.currentCarryOutDate.get(Calendar.YEAR));

                end = Calendar.getInstance();
                end.set(Calendar.DAY_OF_MONTH, Common.currentCarryOutDate.get(Calendar.DATE));
                end.set(Calendar.MONTH, Common.currentCarryOutDate.get(Calendar.MONTH));
                end.set(Calendar.YEAR, Common.currentCarryOutDate.get(Calendar.YEAR));

                startHour = start.get(Calendar.HOUR_OF_DAY);
                startMinute = start.get(Calendar.MINUTE);

                startTime.setText(String.format("Beginn: %02d:%02d Uhr", startHour, startMinute));

                // Common.currentMillis uses 99 as "unset". Any other value is taken as the elapsed
                // time: it is split into currHour and currMinute, used as the timer count, and
                // then reset to 99.
                if(Common.currentMillis != 99) {
                    getCurrentTimeFromMillis(Common.currentMillis);
                    count = Common.currentMillis;
                    Common.currentMillis = 99;
                }

            }


            // The end was changed elsewhere. end is rebuilt from lastRecord.endofwork on today's
            // date, and then the missing value is derived.
            if(Common.changeCurrTimeRecordEndTime)
            {
                Common.changeCurrTimeRecordEndTime = false;
                end = Calendar.getInstance();
                end.set(Calendar.HOUR_OF_DAY, Integer.valueOf(lastRecord.endofwork.substring(0,2)));
                end.set(Calendar.MINUTE, Integer.valueOf(lastRecord.endofwork.substring(3,5)));
                endHour = end.get(Calendar.HOUR_OF_DAY);
                endMinute = end.get(Calendar.MINUTE);

                endTime.setText(String.format("Ende: %02d:%02d Uhr", endHour, endMinute));


                // With a start, the duration is end minus start; getCurrentTimeFromMillis also
                // updates currHour and currMinute.
                if(startHour != 99 && startMinute != 99)
                {
                    long currTimeMillis = end.getTimeInMillis() - start.getTimeInMillis();
                    currTime.setText(getCurrentTimeFromMillis(currTimeMillis));
                }


                // Without a start but with a duration, the start is end minus duration; for
                // example, end 17:00 with 08:30 gives 08:30.
                if(startHour == 99 && startMinute == 99 && currHour != 99 && currMinute != 99)
                {
                    long currentDurationInHours = ((currHour * 60 * 60) + (currMinute * 60)) * 1000;
                    long endTimeCount = end.getTimeInMillis() - currentDurationInHours;
                    start = getDate(endTimeCount, "dd.MM.yyyy hh:mm");
                    startHour = start.get(Calendar.HOUR_OF_DAY);
                    startMinute = start.get(Calendar.MINUTE);
                    startTime.setText(String.format("Start: %02d:%02d Uhr", startHour, startMinute));
                }

                // Setze Zeiterfassung wenn alle notwendigen Zeiten vorhanden sind
                if((startHour != 99 && startMinute != 99) || (currHour != 99 && currMinute != 99))
                {
                    // The record is stored only when the duration is not zero; otherwise only the
                    // end label is cleared.
                    if(!currTime.getText().toString().contains("00 Std. 00"))
                        SetCurrRecord();
                    else
                    {
                        endTime.setText("Ende: --:-- Uhr");
                        endTime.setTextColor(getResources().getColor(R.color.red));
                    }
                }
            }
        }
    }

    /**
     * Serializes lastRecord with Gson and stores it under its own key through Helper.UpdateData.
     * I/O errors are passed on to the caller.
     */
    public void SaveCurrRecord() throws IOException {
        String jsonTimeLastRecord = new Gson().toJson(lastRecord);
        Helper.UpdateData("moser_zeiterfassung_curr_record", jsonTimeLastRecord, TimeRecordingViewController.this);
    }


    /**
     * Completes timeRecording from the current fields, appends it to timeRecords, saves the whole
     * list as JSON and refreshes the list. When no entry is prepared, it first builds one from
     * lastRecord in the same way as StartCurrRecord.
     */
    public void AddCurrentTimeRecord() throws IOException {

        if(timeRecording == null)
        {
            timeRecording = new TimeRecording();
            if(lastRecord != null && !lastRecord.carryoutdate.equals("")) {
                timeRecording.classification = lastRecord.classification;
                timeRecording.key = lastRecord.key;
                timeRecording.employees = lastRecord.employees;

                if(Helper.jobTicketExist(TimeRecordingViewController.this, lastRecord.vouchernumber))
                {
                    timeRecording.vouchernumber = lastRecord.vouchernumber;
                    timeRecording.voucherCaption = lastRecord.voucherCaption;
                }
                else
                {
                    timeRecording.vouchernumber = "-";
                    timeRecording.voucherCaption = "-";
                }

                if(Helper.wagerateExist(TimeRecordingViewController.this, lastRecord.wagerate))
                {
                    timeRecording.wagerate = lastRecord.wagerate;
                    timeRecording.wagerateClassification = lastRecord.wagerateClassification;
                    timeRecording.wagerateNumber = lastRecord.wagerateNumber;
                }
                else
                {
                    timeRecording.wagerate = "Lohnart";
                    timeRecording.wagerateClassification = "";
                    timeRecording.wagerateNumber = "";
                }

                timeRecording.place = lastRecord.place;
                timeRecording.placeLatLng = lastRecord.placeLatLng;
            }
            else {
                timeRecording.classification = 2;
                timeRecording.key = "";
                timeRecording.employees = "";
                timeRecording.vouchernumber = "-";
                timeRecording.voucherCaption = "-";

                timeRecording.wagerate = "Lohnart";
                timeRecording.wagerateClassification = "";
                timeRecording.wagerateNumber = "";

                timeRecording.place = "";
                timeRecording.placeLatLng = "";
            }
        }
        timeRecording.images = Common.currentImages;
        // The new id comes from Helper. List taps, delete and transmit all look entries up by this
        // id.
        timeRecording.id = Helper.GetNewID(TimeRecordingViewController.this);
        // The start is written from the fields, so startHour and startMinute must be set; a 99
        // would be stored as "99:99:00".
        timeRecording.startofwork = String.format("%02d:%02d:00", startHour, startMinute);

        // An end already on the entry is kept, and only an empty one is filled from endHour and
        // endMinute. endofwork must not be null here.
        if(timeRecording.endofwork.isEmpty())
            timeRecording.endofwork = String.format("%02d:%02d:00", endHour, endMinute);

        // time and quantity carry the same duration in two formats; for example, 1 h 30 min gives
        // "01:30:00" and "01,30".
        timeRecording.time = String.format("%02d:%02d:00", currHour, currMinute);
        timeRecording.carryoutdate = String.format("%02d.%02d.%02d", Common.currentCarryOutDate.get(Calendar.DATE), Common.currentCarryOutDate.get(Calendar.MONTH)+1, Common.currentCarryOutDate.get(Calendar.YEAR));

        timeRecording.quantity = String.format("%02d,%02d", currHour, currMinute);
        // Status 1 is one of the values the list adapter shows in green; status 3 limits the
        // long-press menu to removal.
        timeRecording.status = 1;

        // A missing or empty list is replaced by a new one holding just this entry.
        if (timeRecords != null && timeRecords.size() > 0) {
            timeRecords.add(timeRecording);
        } else {
            timeRecords = new ArrayList<TimeRecording>();
            timeRecords.add(timeRecording);
            FillListView();
        }

        // Cleared so that the next start builds a fresh entry instead of changing this object,
        // which now belongs to the list.
        timeRecording = null;

        // The whole list is written each time, replacing the stored JSON.
        String jsonTimeRecords = new Gson().toJson(timeRecords);
        Helper.UpdateData("moser_zeiterfassung_timerecords", jsonTimeRecords, TimeRecordingViewController.this);

        FillListView();
    }

    /**
     * Builds the adapter's flat list: at most the ten latest entries by date, grouped under date
     * header strings with the newest date first. The entries are copied into a new list first, so
     * timeRecords keeps its order.
     */
    public ArrayList GetSortedTimeRecords(ArrayList<TimeRecording> timeRecords)
    {
        ArrayList<TimeRecording> timeRecordingsSorted = new ArrayList<TimeRecording>();

        for(int i = 0; i < timeRecords.size(); i++)
        {
            timeRecordingsSorted.add(timeRecords.get(i));
        }
        // Sorts ascending by carryoutdate only. Collections.sort is stable, so entries from the
        // same day keep their stored order.
        Collections.sort(timeRecordingsSorted, new Comparator<TimeRecording>() {
            @Override
            public int compare(TimeRecording record1, TimeRecording record2) {

                Calendar date1 = getStartEndTime(record1.carryoutdate);
                Calendar date2 = getStartEndTime(record2.carryoutdate);
                return date1.compareTo(date2);
            }
        });



        // Drops the oldest entries so that ten remain; for example, 13 entries lose the first 3.
        int k = timeRecordingsSorted.size();
        if(k > 10)
            timeRecordingsSorted.subList(0, k-10).clear();

        int i;
        ArrayList sortedArray = new ArrayList();


        for(i = 0; i < timeRecordingsSorted.size(); i++)
        {
            TimeRecording currTimeRecord = timeRecordingsSorted.get(i);

            // Index 0 always holds a header. The first element added is a header, and later
            // headers are only ever inserted at 0.
            if(sortedArray.size() > 0) {
                Date dateCurrRecord = null;
                Date dateInList = null;

                String dtCurrRecord = currTimeRecord.carryoutdate;
                String dtInList = sortedArray.get(0).toString();

                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

                try {
                    dateCurrRecord = format.parse(dtCurrRecord);
                    dateInList = format.parse(dtInList);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Because the input is ascending, each entry either falls on the top header's date
                // or later. A later date gets a new header at 0 with its entry at 1; a same-day
                // entry goes in at 1, so within a day later entries appear first. For example, A
                // and B on one day and C on the next give [C's date, C, A's date, B, A].
                if (dateCurrRecord.after(dateInList)) {
                    sortedArray.add(0, currTimeRecord.carryoutdate);
                    sortedArray.add(1, currTimeRecord);
                } else {
                    sortedArray.add(1, currTimeRecord);
                }
            }
            else
            {
                // The first entry starts the list with its own date header.
                sortedArray.add(currTimeRecord.carryoutdate);
                sortedArray.add(currTimeRecord);
            }
        }
        return sortedArray;
    }

    /**
     * Rebuilds the adapter from timeRecords and attaches the long-press and tap handlers again.
     * With no entries, the list is cleared by setting a null adapter.
     */
    public void FillListView(){
        if(timeRecords != null && timeRecords.size() > 0) {
            timeRecordsAdapter = GetSortedTimeRecords(timeRecords);
            adapter = new TimeRecordingListAdapter(timeRecordsAdapter, landscape);
            listView.setAdapter(adapter);
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {



                    // The position is mapped through a freshly built sorted list. It matches the
                    // adapter's list as long as timeRecords has not changed since FillListView.
                    final TimeRecording currTimeRecord = (TimeRecording)GetSortedTimeRecords(timeRecords).get(position);
                    if(Helper.connection(TimeRecordingViewController.this)) {

                        // Entries with status 3 only offer removal after confirmation; all others
                        // offer delete or transmit.
                        if(currTimeRecord.status == 3)
                        {
                            final AlertDialog.Builder alert = new AlertDialog.Builder(TimeRecordingViewController.this)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                DeleteTimeRecord(currTimeRecord.id);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            alert.setTitle("Eintrag entfernen");
                            alert.setMessage("Möchten Sie den Eintrag aus der Liste entfernen?");

                            alert.create();
                            alert.show();
                        }else
                        {

                            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(TimeRecordingViewController.this);

                            builderSingle.setTitle("Eintrag übermitteln/löschen");
                            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(TimeRecordingViewController.this, android.R.layout.simple_list_item_1);

                            arrayAdapter.add("Löschen");
                            arrayAdapter.add("Übermitteln");

                            builderSingle.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {

                                @Override

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                }

                            });

                            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                                @Override

                                public void onClick(DialogInterface dialog, int which) {



                                    // which is the index in arrayAdapter: 0 is "Löschen" and 1 is
                                    // "Übermitteln".
                                    switch (which) {
                                        case 0:
                                            try {

                                                DeleteTimeRecord(currTimeRecord.id);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            break;
                                        case 1:

                                            // Zeiteintrag dem Host mitteilen und Lohnart, Mitarbeiter und Arbeitszettelnummer muss angegeben werden
                                            if((currTimeRecord.wagerate.isEmpty() && currTimeRecord.wagerateNumber.isEmpty()) || currTimeRecord.employees.isEmpty() || currTimeRecord.vouchernumber.isEmpty() || currTimeRecord.vouchernumber.equals("-") || currTimeRecord.voucherCaption.equals("-") || currTimeRecord.voucherCaption.isEmpty())
                                            {
                                                final AlertDialog.Builder alert = new AlertDialog.Builder(TimeRecordingViewController.this)
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        });
                                                alert.setTitle("Hinweis");
                                                alert.setMessage("Bitte mindestens Arbeitszettel, Mitarbeiter und Lohnart angeben, um die Buchung zu exportieren.");

                                                alert.create();
                                                alert.show();
                                            }
                                            else {
                                                try {
                                                    // After transmitting, the list is reloaded from
                                                    // storage and redrawn.
                                                    TransmitTimeRecord(currTimeRecord.id);
                                                    ReadTimeRecs();
                                                    FillListView();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }


                                }

                            });

                            builderSingle.show();
                        }
                    }else{
                        final AlertDialog.Builder alert = new AlertDialog.Builder(TimeRecordingViewController.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        alert.setTitle("Kein Zugriff auf internen Speicher");
                        alert.setMessage("Bitte stellen Sie sicher, dass ein Zugriff auf den internen Speicher des Geräts erfolgen kann.");

                        alert.create();
                        alert.show();
                    }
                    return true;
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(Helper.connection(TimeRecordingViewController.this)) {
                        // A tap opens Booking with the entry's id; without access, a notice dialog
                        // is shown instead.
                        TimeRecording currTimeRecord = (TimeRecording)GetSortedTimeRecords(timeRecords).get(position);
                        OpenBookingForID(currTimeRecord.id);
                    }else{
                        final AlertDialog.Builder alert = new AlertDialog.Builder(TimeRecordingViewController.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        alert.setTitle("Kein Zugriff auf internen Speicher");
                        alert.setMessage("Bitte stellen Sie sicher, dass ein Zugriff auf den internen Speicher des Geräts erfolgen kann.");

                        alert.create();
                        alert.show();
                    }
                }
            });
        }else
        {
            listView.setAdapter(null);
        }


    }

    /**
     * Refreshes the date label about every 100 seconds until interrupted. An interrupt during
     * sleep restores the interrupted flag, so the while test ends the loop. Any other exception is
     * swallowed and the loop continues.
     */
    class CountDownRunner implements Runnable{
        @Override
        public void run() {
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    Thread.sleep(100000); // Pause of 100 Second
                }
                catch(InterruptedException ie){
                    Thread.currentThread().interrupt();
                }
                catch(Exception e){
                }
            }
        }
    }

    /**
     * Posts to the UI thread, since views may only be changed there, and shows the date as a
     * two-digit day, the full month name and the year.
     */
    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run() {
                try{
                    Calendar dt = Calendar.getInstance(Locale.GERMANY);
                    dt.set(Calendar.SECOND, 0);
                    dt.set(Calendar.MONTH, dt.get(Calendar.MONTH));

                    int hour = dt.get(Calendar.HOUR_OF_DAY);
                    int minute = dt.get(Calendar.MINUTE);
                    int day = dt.get(Calendar.DAY_OF_MONTH);
                    int month = dt.get(Calendar.MONTH);
                    int year = dt.get(Calendar.YEAR);

                    // The month name comes from getMonth, which uses Calendar's zero-based month
                    // as the index.
                    String curTime = String.format("%02d. %s %d", day, getMonth(month), year);
                    dateTime.setText(curTime);
                }catch (Exception e) {}
            }
        });
    }

    /**
     * Opens the time picker fragment with the picker id as its tag and resets noOfTimesCalled, so
     * the next onTimeSet call is handled.
     */
    public void showDateDialog(int type) {
        FragmentManager fm = getSupportFragmentManager();
        TimePickerFragment newFragment = new TimePickerFragment(TimeRecordingViewController.this);
        newFragment.show(fm, String.valueOf(type));
        noOfTimesCalled = 0;
    }

    /**
     * Empty: only time pickers are created here, and they report through timePickerListener.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {

    }
    /**
     * DialogFragment that hands dialog creation back to the activity. The listener passed in must
     * be a TimeRecordingViewController, because onCreateDialog casts it.
     */
    public static class TimePickerFragment extends DialogFragment{

        private DatePickerDialog.OnDateSetListener listener;

        @SuppressLint("ValidFragment")
        public TimePickerFragment(DatePickerDialog.OnDateSetListener listener)
        {
            this.listener = listener;

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The fragment tag is the picker id set in showDateDialog, so parsing it back selects
            // the start, end or duration dialog.
            return ((TimeRecordingViewController) listener).createTimePickerDialog(Integer.valueOf(getTag()));
        }
    }

    /**
     * Builds a 24-hour TimePickerDialog preset from the current value of the chosen field, or from
     * now when that field is unset. Each dialog has a cancel button that sets abbrechen, and a
     * window that lets touches outside reach the screen behind without dimming it.
     */
    public Dialog createTimePickerDialog(int type) {
            // Cleared here so that a cancel from an earlier dialog does not block this one.
            abbrechen = false;

            TimePickerDialog dialog = null;

            switch (type)
            {
                case START_ID:
                    selectedTimeDialog = START_ID;
                    // An unset start is preset to the current time; a set one to startHour and
                    // startMinute.
                    if(startHour == 99 || startMinute == 99) {
                        Calendar dt = Calendar.getInstance(Locale.GERMANY);
                        dt.set(Calendar.MONTH, dt.get(Calendar.MONTH)+1);
                        dialog = new TimePickerDialog(this, timePickerListener, dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE), true);
                        dialog.setTitle("Startzeit festlegen");

                        // setButton2 sets the negative button. Its handler only marks the dialog
                        // as cancelled for onTimeSet.
                        dialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                abbrechen = true;
                            }
                        });

                        Window window = dialog.getWindow();
                        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the windows
                        // behind it, and clearing FLAG_DIM_BEHIND keeps the background undimmed.
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }else
                    {
                        dialog = new TimePickerDialog(this, timePickerListener, startHour, startMinute, true);
                        dialog.setTitle("Startzeit festlegen");

                        dialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                abbrechen = true;
                            }
                        });

                        Window window = dialog.getWindow();
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                break;
                case  DURATION_ID:
                    selectedTimeDialog = DURATION_ID;
                    // An unset duration is set to 0:00 here, before any choice is made, so even a
                    // cancelled dialog leaves currHour and currMinute at 0.
                    if(currHour == 99 || currMinute == 99)
                    {
                        currHour = 0;
                        currMinute = 0;

                        dialog = new TimePickerDialog(this, timePickerListener, currHour, currMinute, true);
                        dialog.setTitle("Dauer festlegen");

                        dialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                abbrechen = true;
                            }
                        });

                        Window window = dialog.getWindow();
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                    else
                    {
                        dialog = new TimePickerDialog(this, timePickerListener, currHour, currMinute, true);
                        dialog.setTitle("Dauer festlegen");

                        dialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                abbrechen = true;
                            }
                        });

                        Window window = dialog.getWindow();
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                break;
                case  END_ID:
                    selectedTimeDialog = END_ID;
                    // A set end is used as the preset; otherwise the current time is.
                    if(endHour != 99 && endMinute != 99)
                    {
                        dialog = new TimePickerDialog(this, timePickerListener, endHour, endMinute, true);
                        dialog.setTitle("Endzeit festlegen");

                        dialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                abbrechen = true;
                            }
                        });

                        Window window = dialog.getWindow();
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }else
                    {
                        Calendar dt = Calendar.getInstance(Locale.GERMANY);
                        dt.set(Calendar.MONTH, dt.get(Calendar.MONTH)+1);
                        dialog = new TimePickerDialog(this, timePickerListener, dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE), true);
                        dialog.setTitle("Endzeit festlegen");

                        dialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                abbrechen = true;
                            }
                        });

                        Window window = dialog.getWindow();
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                break;
                // Any other id gets a picker preset to now with a title for a plain time.
                default:
                    Calendar dt = Calendar.getInstance(Locale.GERMANY);
                    dt.set(Calendar.MONTH, dt.get(Calendar.MONTH)+1);
                    final int hour = dt.get(Calendar.HOUR_OF_DAY);
                    final int minute = dt.get(Calendar.MINUTE);

                    dialog = new TimePickerDialog(this, timePickerListener, hour, minute, true);
                    dialog.setTitle("Uhrzeit festlegen");

                    dialog.setButton2("Abbrechen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            abbrechen = true;
                        }
                    });

                    Window window = dialog.getWindow();
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                break;
            }
            return dialog;

        }

    /**
     * Handles the time chosen in any picker, branching on selectedTimeDialog. A cancelled dialog
     * or an odd-numbered call changes nothing. Each branch fills in whichever of start, end and
     * duration is missing from the other two, and stores the record through SetCurrRecord once the
     * duration is not zero.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {


            if(!abbrechen) {
                if (noOfTimesCalled % 2 == 0) {
                    if (selectedTimeDialog == START_ID) {
                        if (currHour == 99 && endHour != 99) {

                        }

                        // The start is today at the chosen time, with seconds cleared.
                        start = Calendar.getInstance(Locale.GERMANY);
                        start.set(Calendar.MONTH, start.get(Calendar.MONTH) + 1);
                        start.set(Calendar.SECOND, 0);
                        start.set(Calendar.HOUR_OF_DAY, selectedHour);
                        start.set(Calendar.MINUTE, selectedMinute);

                        startHour = start.get(Calendar.HOUR_OF_DAY);
                        startMinute = start.get(Calendar.MINUTE);

                        startTime.setText(String.format("Beginn: %02d:%02d Uhr", startHour, startMinute));
                        endTime.setTextColor(getResources().getColor(R.color.red));
                        currTime.setTextColor(getResources().getColor(R.color.red));
                        startTime.setTextColor(getResources().getColor(R.color.red));

                        // Wurde bereits eine Startzeit und eine Endzeit ausgewählt? Dann die aktuelle Dauer berechnen
                        if (endHour != 99 && endMinute != 99) {

                            // The duration comes from a known end. If the end is earlier,
                            // getCurrentTimeFromMillis moves it one day on; for example, start
                            // 22:00 and end 06:00 give 08:00.
                            long currTimeMillis = end.getTimeInMillis() - start.getTimeInMillis();
                            currTime.setText(getCurrentTimeFromMillis(currTimeMillis));

                        }

                        // calendar is now minus 20 seconds, built the same way as start, so only
                        // the time of day and that offset separate the two.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                        calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) - 20);

                        System.out.println(endHour);
                        if (endHour == 99 && start.before(calendar)) {
                            // Startzeit ist vor momentaner Zeit - Zeit automatisch erfassen
                            System.out.println("Startzeit ist früher als momentane Zeit!!!");
                            // The time elapsed since the picked start becomes the timer count; for
                            // example, a start of 08:00 picked at 09:30 gives 5,400,000 ms and "01
                            // Std. 30 Min.".
                            long currTimeMillis = calendar.getTimeInMillis() - start.getTimeInMillis();
                            count = currTimeMillis;
                            currTime.setText(getCurrentTimeFromMillis(currTimeMillis));
                        }


                        // Wenn der Timer noch nicht läuft, nur Start Zeit vorhanden, Ende Zeit nicht vorhanden
                        // dann Zeit automatisch erfassen
                        if (timer == null && endHour == 99 && endMinute == 99) {
                            // StartTimerNew keeps the start just picked because startHour is no
                            // longer 99, and restarts the count from the displayed hours and
                            // minutes.
                            StartTimerNew();
                        }

                        if (endHour != 99 && endMinute != 99) {
                            // With an end, the record is stored unless the duration shows zero; in
                            // that case the end label is cleared and a warning is shown.
                            if (!currTime.getText().toString().contains("00 Std. 00")) {
                                // Setze Zeiterfassung
                                SetCurrRecord();
                            } else {
                                endTime.setText("Ende: --:-- Uhr");
                                endTime.setTextColor(getResources().getColor(R.color.red));
                                AlertDialog alertDialog = new AlertDialog.Builder(TimeRecordingViewController.this).create();
                                alertDialog.setTitle("Start- und Endzeit identisch");
                                alertDialog.setMessage("Startzeit und Endzeit sind identisch. Bitte wählen Sie ein Datum in der Detailansicht aus.");
                                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    } else if(selectedTimeDialog == DURATION_ID) {

                        // The duration branch: the picked hours and minutes become the duration.
                        currHour = selectedHour;
                        currMinute = selectedMinute;
                        currTime.setText(String.format("%02d Std. %02d Min.", currHour, currMinute));
                        endTime.setTextColor(getResources().getColor(R.color.red));
                        currTime.setTextColor(getResources().getColor(R.color.red));
                        startTime.setTextColor(getResources().getColor(R.color.red));

                        if(startHour != 99 && startMinute != 99)
                        {
                            // With a start, the end becomes start plus duration.
                            long currentDurationInHours = ((currHour * 60 * 60) + (currMinute * 60)) * 1000;
                            long endTimeCount = start.getTimeInMillis() + currentDurationInHours;
                            end = getDate(endTimeCount, "dd.MM.yyyy hh:mm");
                            endHour = end.get(Calendar.HOUR_OF_DAY);
                            endMinute = end.get(Calendar.MINUTE);
                            endTime.setText(String.format("Ende: %02d:%02d Uhr", endHour, endMinute));
                        }


                        // With only an end, the start becomes end minus duration; for example, end
                        // 17:00 with 02:15 gives 14:45.
                        if(startHour == 99 && startMinute == 99 && endHour != 99 && endMinute != 99)
                        {
                            long currentDurationInHours = ((currHour * 60 * 60) + (currMinute * 60)) * 1000;
                            long endTimeCount = end.getTimeInMillis() - currentDurationInHours;
                            start = getDate(endTimeCount, "dd.MM.yyyy hh:mm");
                            startHour = start.get(Calendar.HOUR_OF_DAY);
                            startMinute = start.get(Calendar.MINUTE);
                            startTime.setText(String.format("Start: %02d:%02d Uhr", startHour, startMinute));
                        }


                        // Wenn der Timer noch nicht läuft, nur Start Zeit vorhanden, Ende Zeit nicht vorhanden
                        // dann Zeit automatisch erfassen
                        if(timer == null && endHour == 99 && endMinute == 99)
                        {
                            // With no timer and no end, StartTimerNew takes now as the start if
                            // none is set. SetCurrRecord then stores start plus the picked
                            // duration right away, leaving endHour at 99 again, so the block below
                            // does nothing.
                            StartTimerNew();

                            if(!currTime.getText().toString().contains("00 Std. 00")) {
                                // Setze Zeiterfassung
                                SetCurrRecord();
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(TimeRecordingViewController.this).create();
                                alertDialog.setTitle("Start- und Endzeit identisch");
                                alertDialog.setMessage("Startzeit und Endzeit sind identisch. Bitte wählen Sie ein Datum in der Detailansicht aus.");
                                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            }
                        }

                        // Wenn Endzeit bereits bekannt, setze den Record
                        if(endHour != 99 && endMinute != 99) {

                            if(!currTime.getText().toString().contains("00 Std. 00")){
                                // Setze Zeiterfassung
                                SetCurrRecord();
                            }
                            else
                            {
                                endTime.setText("Ende: --:-- Uhr");
                                endTime.setTextColor(getResources().getColor(R.color.red));
                                AlertDialog alertDialog = new AlertDialog.Builder(TimeRecordingViewController.this).create();
                                alertDialog.setTitle("Start- und Endzeit identisch");
                                alertDialog.setMessage("Startzeit und Endzeit sind identisch. Bitte wählen Sie ein Datum in der Detailansicht aus.");
                                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            }

                        }
                    }else {
                        // The end branch: the end is today at the chosen time, with seconds
                        // cleared.
                        end = Calendar.getInstance(Locale.GERMANY);
                        end.set(Calendar.MONTH, end.get(Calendar.MONTH) + 1);
                        end.set(Calendar.SECOND, 0);
                        end.set(Calendar.HOUR_OF_DAY, selectedHour);
                        end.set(Calendar.MINUTE, selectedMinute);
                        endHour = end.get(Calendar.HOUR_OF_DAY);
                        endMinute = end.get(Calendar.MINUTE);
                        endTime.setText(String.format("Ende: %02d:%02d Uhr", endHour, endMinute));
                        endTime.setTextColor(getResources().getColor(R.color.red));
                        currTime.setTextColor(getResources().getColor(R.color.red));
                        startTime.setTextColor(getResources().getColor(R.color.red));
                        // Trage die Startzeit ein -> aktuelle Zeit

                        if(startHour == 99 && startMinute == 99)
                        {
                            // Without a start, the start becomes now minus 40 seconds; for
                            // example, 14:00:30 gives 13:59:50.
                            start = Calendar.getInstance();
                            start.set(Calendar.MONTH, start.get(Calendar.MONTH)+1);
                            start.set(Calendar.SECOND, start.get(Calendar.SECOND)-40);

                            // Sobald ein Ende ausgewählt wird, die Startzeit bestimmen und hinterlegen
                            if (start.before(end)) {

                                // When that start is before the chosen end, a fresh entry is
                                // seeded from lastRecord and the start is kept. Otherwise
                                // startHour stays 99, and a start is derived below only from a
                                // known duration.
                                timeRecording = new TimeRecording();
                                if(lastRecord != null && !lastRecord.carryoutdate.equals("")) {
                                    timeRecording.classification = lastRecord.classification;
                                    timeRecording.key = lastRecord.key;
                                    timeRecording.employees = lastRecord.employees;

                                    if(Helper.jobTicketExist(TimeRecordingViewController.this, lastRecord.vouchernumber))
                                    {
                                        timeRecording.vouchernumber = lastRecord.vouchernumber;
                                        timeRecording.voucherCaption = lastRecord.voucherCaption;
                                    }
                                    else
                                    {
                                        timeRecording.vouchernumber = "-";
                                        timeRecording.voucherCaption = "-";
                                    }

                                    if(Helper.wagerateExist(TimeRecordingViewController.this, lastRecord.wagerate))
                                    {
                                        timeRecording.wagerate = lastRecord.wagerate;
                                        timeRecording.wagerateClassification = lastRecord.wagerateClassification;
                                        timeRecording.wagerateNumber = lastRecord.wagerateNumber;
                                    }
                                    else
                                    {
                                        timeRecording.wagerate = "Lohnart";
                                        timeRecording.wagerateClassification = "";
                                        timeRecording.wagerateNumber = "";
                                    }

                                    timeRecording.place = lastRecord.place;
                                    timeRecording.placeLatLng = lastRecord.placeLatLng;
                                }
                                else {
                                    timeRecording.classification = 2;
                                    timeRecording.key = "";
                                    timeRecording.employees = "";
                                    timeRecording.vouchernumber = "-";
                                    timeRecording.voucherCaption = "-";

                                    timeRecording.wagerate = "Lohnart";
                                    timeRecording.wagerateClassification = "";
                                    timeRecording.wagerateNumber = "";

                                    timeRecording.place = "";
                                    timeRecording.placeLatLng = "";
                                }
                                timeRecording.images = Common.currentImages;
                                startHour = start.get(Calendar.HOUR_OF_DAY);
                                startMinute = start.get(Calendar.MINUTE);
                            }
                        }


                        if(startHour != 99 && startMinute != 99)
                        {
                            // count takes the computed span, so a timer started later continues
                            // from it.
                            long currTimeMillis = end.getTimeInMillis() - start.getTimeInMillis();
                            count = currTimeMillis;
                            currTime.setText(getCurrentTimeFromMillis(currTimeMillis));

                            System.out.println(currTime.getText().toString());
                        }

                        // A start is derived from end minus duration only when the start is still
                        // unset.
                        if(startHour == 99 && startMinute == 99 && currHour != 99 && currMinute != 99)
                        {
                            long currentDurationInHours = ((currHour * 60 * 60) + (currMinute * 60)) * 1000;
                            long endTimeCount = end.getTimeInMillis() - currentDurationInHours;
                            start = getDate(endTimeCount, "dd.MM.yyyy hh:mm");
                            startHour = start.get(Calendar.HOUR_OF_DAY);
                            startMinute = start.get(Calendar.MINUTE);
                            startTime.setText(String.format("Start: %02d:%02d Uhr", startHour, startMinute));
                        }

                        // Setze Zeiterfassung wenn alle notwendigen Zeiten vorhanden sind
                        if((startHour != 99 && startMinute != 99) || (currHour != 99 && currMinute != 99))
                        {
                            if(!currTime.getText().toString().contains("00 Std. 00")) {
                                // Setze Zeiterfassung
                                SetCurrRecord();
                            }
                            else
                            {
                                // A zero duration discards the end completely, resetting the
                                // fields as well as the label.
                                endTime.setText("Ende: --:-- Uhr");
                                endHour = 99;
                                endMinute = 99;
                                AlertDialog alertDialog = new AlertDialog.Builder(TimeRecordingViewController.this).create();
                                alertDialog.setTitle("Start- und Endzeit identisch");
                                alertDialog.setMessage("Startzeit und Endzeit sind identisch. Bitte wählen Sie ein Datum in der Detailansicht aus.");
                                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    }


                }
            }

            // Counted for every call, including cancelled ones, so the even or odd pattern holds
            // across a cancel.
            noOfTimesCalled++;
        }
    };

    /**
     * Schedules a tick every second after a one-second delay. Each tick runs on the UI thread,
     * shows count and then adds 1000, so the label trails count by one second. Displaying goes
     * through getCurrentTimeFromMillis, which keeps currHour and currMinute in step with the
     * running time. timer must be set before this is called.
     */
    public void startCurrentTimer()
    {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currTime.setText(getCurrentTimeFromMillis(count));
                        currTime.setTextColor(getResources().getColor(R.color.red));

                        count = count + 1000;
                    }
                });

            }
        }, 1000, 1000);
    }

    /**
     * Converts a span to "HH Std. MM Min.", rounding to the nearest minute, and stores the parts
     * in currHour and currMinute. For example, 5,430,000 ms is 1 h and 30.5 min, which is shown as
     * "01 Std. 31 Min.".
     */
    public String getCurrentTimeFromMillis(long millis)
    {
        String sDurationPassed = "";
        currHour = (int)millis / 3600000;
        currMinute = (int)Math.round(((double)millis - (double)currHour * 3600000) / 60000);
        // Hours wrap at 24, and a minute rounded up to 60 carries into the hour; for example,
        // 3,599,700 ms gives 0 h 60 min and so "01 Std. 00 Min.".
        if(currMinute >= 0 && currHour >= 0)
        {
            currHour = currHour % 24;
            if (currMinute == 60) {
                currMinute = 0;
                currHour++;
            }

            sDurationPassed = String.format("%02d Std. %02d Min.", currHour, currMinute);
        }
        else
        {
            // Negativer Wert: Ende um einen Tag verschieben und neu berechnen
            end.set(Calendar.DATE, end.get(Calendar.DATE)+1);
            // Calls itself again with the end one day later; for example, start 22:00 and end
            // 06:00 differ by -16 h, which becomes 8 h. This path needs both start and end to be
            // set.
            long currTimeMillis = end.getTimeInMillis() - start.getTimeInMillis();
            sDurationPassed = getCurrentTimeFromMillis(currTimeMillis);
        }
        return sDurationPassed;
    }

    /**
     * Returns the full month name in the default locale for a zero-based month index; Calendar's
     * month value maps directly onto this array.
     */
    public String getMonth(int month)
    {
        return new DateFormatSymbols().getMonths()[month];
    }


    /**
     * Starts counting after a picker choice. It ensures a prepared entry, clears the end, takes
     * now as start only when no start is set, and starts the timer from the known duration. Unlike
     * StartCurrRecord, it keeps an existing timeRecording and does not save lastRecord.
     */
    public void StartTimerNew()
    {
        if(timeRecording == null) {

            timeRecording = new TimeRecording();
            if(lastRecord != null && !lastRecord.carryoutdate.equals("")) {
                timeRecording.classification = lastRecord.classification;
                timeRecording.key = lastRecord.key;
                timeRecording.employees = lastRecord.employees;
                if(Helper.jobTicketExist(TimeRecordingViewController.this, lastRecord.vouchernumber))
                {
                    timeRecording.vouchernumber = lastRecord.vouchernumber;
                    timeRecording.voucherCaption = lastRecord.voucherCaption;
                }
                else
                {
                    timeRecording.vouchernumber = "-";
                    timeRecording.voucherCaption = "-";
                }

                if(Helper.wagerateExist(TimeRecordingViewController.this, lastRecord.wagerate))
                {
                    timeRecording.wagerate = lastRecord.wagerate;
                    timeRecording.wagerateClassification = lastRecord.wagerateClassification;
                    timeRecording.wagerateNumber = lastRecord.wagerateNumber;
                }
                else
                {
                    timeRecording.wagerate = "Lohnart";
                    timeRecording.wagerateClassification = "";
                    timeRecording.wagerateNumber = "";
                }

                timeRecording.place = lastRecord.place;
                timeRecording.placeLatLng = lastRecord.placeLatLng;
            }
            else {
                timeRecording.classification = 2;
                timeRecording.key = "";
                timeRecording.employees = "";
                timeRecording.vouchernumber = "-";
                timeRecording.voucherCaption = "-";

                timeRecording.wagerate = "Lohnart";
                timeRecording.wagerateClassification = "";
                timeRecording.wagerateNumber = "";

                timeRecording.place = "";
                timeRecording.placeLatLng = "";
            }
            timeRecording.images = Common.currentImages;
        }

            endHour = 99;
            endMinute = 99;
            endTime.setText("Ende: --:-- Uhr");
            endTime.setTextColor(getResources().getColor(R.color.red));

            if (startHour == 99 && startMinute == 99) {
                start = Calendar.getInstance(Locale.GERMANY);
                start.set(Calendar.SECOND, 0);
                // Common.currentCarryOutDate now refers to the same Calendar object as start, not
                // to a copy.
                Common.currentCarryOutDate = start;
                startHour = start.get(Calendar.HOUR_OF_DAY);
                startMinute = start.get(Calendar.MINUTE);
                startTime.setText(String.format("Beginn: %02d:%02d Uhr", startHour, startMinute));
                startTime.setTextColor(getResources().getColor(R.color.red));
            }

            if (currHour == 99 && currMinute == 99) {
                count = 0;
                currHour = 0;
                currMinute = 0;
                currTime.setText("00 Std. 00 Min.");
            } else {
                // A known duration becomes the starting count; for example, 02:15 gives 8,100,000
                // ms.
                count = ((currHour * 60 * 60) + (currMinute * 60)) * 1000;
                currTime.setText(String.format("%02d Std. %02d Min.", currHour, currMinute));
                currTime.setTextColor(getResources().getColor(R.color.red));

            }

            timer = new Timer();
            startCurrentTimer();
            play.setImageResource(R.drawable.add_to_list);
            play.setTag("2");

            // The ticket labels follow the same rule as in StartCurrRecord.
            if (lastRecord != null && !lastRecord.vouchernumber.equals("-")) {
                if (Helper.jobTicketExist(TimeRecordingViewController.this, lastRecord.vouchernumber)) {
                    tvVoucherNum.setText(lastRecord.vouchernumber);
                    tvJobTicket.setText(lastRecord.voucherCaption);
                } else {
                    tvVoucherNum.setText("-");
                    tvJobTicket.setText("-");
                }
            } else {
                tvVoucherNum.setText("-");
                tvJobTicket.setText("-");
            }
    }

    /**
     * Returns a Calendar in the default time zone set to the given epoch milliseconds. The pickers
     * and SetCurrRecord use it to turn start plus or minus a duration into an end or a start.
     */
    public Calendar getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return calendar;
    }

    /**
     * Serializes the DOM into a string with a default Transformer; returns null when the transform
     * fails.
     */
    public String getStringFromDocument(Document doc) {
        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        } catch (TransformerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a dd.MM.yyyy date into a Calendar at midnight of that day. On a parse error the
     * Calendar keeps the current time, so such an entry sorts with today's.
     */
    public Calendar getStartEndTime(String date)
    {
        String dtCurrRecord = date;
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

        Calendar cStartTime = Calendar.getInstance(Locale.GERMANY);
        try {
            cStartTime.setTime(format.parse(dtCurrRecord));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cStartTime;
    }

    /**
     * Removes the entry with the given id, saves the remaining list and redraws it.
     */
    public void DeleteTimeRecord(int id) throws IOException {



        for(int i = 0; i < timeRecords.size(); i++)
        {
            if(timeRecords.get(i).id == id){
                timeRecords.remove(i);
            }
        }

        String jsonTimeRecords = new Gson().toJson(timeRecords);
        Helper.UpdateData("moser_zeiterfassung_timerecords", jsonTimeRecords, TimeRecordingViewController.this);
        FillListView();
    }

    /**
     * Passes the whole list and the id as text to Helper.TransmitTimeRecord; the caller reloads
     * the list afterwards.
     */
    public void TransmitTimeRecord(int id) throws IOException {

        Helper.TransmitTimeRecord(timeRecords, String.valueOf(id), TimeRecordingViewController.this);
    }

    /**
     * Opens Booking for a stored entry; unlike the job ticket area, it sends only the id.
     */
    public void OpenBookingForID(int id)
    {
        Intent myIntent = new Intent(TimeRecordingViewController.this, Booking.class);
        myIntent.putExtra("currTimeRecID", id);
        startActivity(myIntent);
    }

    /**
     * Rebuilds the list so that rows use the one-line text in landscape and the two-line text in
     * portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
            FillListView();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
            FillListView();
        }
    }

    /**
     * Serves the flat list from GetSortedTimeRecords with two row types: TimeRecording objects
     * become entry rows, and anything else (the date strings) becomes a header row.
     */
    public class TimeRecordingListAdapter extends BaseAdapter{
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        public ArrayList timerecordList = new ArrayList();
        public boolean landscape = false;

        private LayoutInflater mInflater;

        public TimeRecordingListAdapter(ArrayList timerecordList, boolean landscape){
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.landscape = landscape;
            this.timerecordList = timerecordList;
        }

        @Override
        public int getItemViewType(int position) {
            // The row type is decided by the element's exact class.
            return timerecordList.get(position).getClass() == TimeRecording.class ? TYPE_ITEM : TYPE_SEPARATOR;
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
            // The position serves as the id; the click handlers map positions back to entries
            // themselves.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            int type = getItemViewType(position);
            ViewHolder holder;

            // For both row types the holder is stored under the key R.layout.time_record_view.
            // ListView only recycles a view for rows of the same type, so the holder read back
            // matches the row.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {

                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.time_record_view, null);
                        holder.time = (TextView) convertView.findViewById(R.id.textViewTime);
                        holder.jobTicket = (TextView) convertView.findViewById(R.id.jobTicket);
                        holder.voucherNum = (TextView) convertView.findViewById(R.id.voucherNum);
                        holder.swipeButton = (LinearLayout) convertView.findViewById(R.id.swipeButton);
                        holder.delete = (TextView) convertView.findViewById(R.id.tvDelete);
                        holder.transmit = (TextView) convertView.findViewById(R.id.tvSend);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.time_record_seperator, null);
                        holder.seperator = (TextView) convertView.findViewById(R.id.textView);

                        // Header rows get their own empty click listener, which takes taps on a
                        // date row.
                        convertView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Do nothing
                            }
                        });
                        break;
                }
                convertView.setTag(R.layout.time_record_view, holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag(R.layout.time_record_view);
            }

            switch (type) {
                case TYPE_ITEM:
                    final TimeRecording timeRecording = (TimeRecording)timerecordList.get(position);
                    holder.voucherNum.setText(timeRecording.vouchernumber);

                    // A caption other than "-" is shown in parentheses.
                    if(!timeRecording.voucherCaption.equals("-"))
                        holder.jobTicket.setText(String.format("(%s)", timeRecording.voucherCaption));
                    else
                        holder.jobTicket.setText("-");

                    // quantity must contain a comma; for example, "01,30" splits into "01" hours
                    // and "30" minutes.
                    String[] quantities = timeRecording.quantity.split(",");

                    String quantity1 = quantities[0];
                    String quantity2 = quantities[1];

                    // Status 0 and 1 are shown in green, and any other status in black.
                    if(timeRecording.status == 1)
                            holder.time.setTextColor(getResources().getColor(R.color.moser_green));
                    else if(timeRecording.status == 0) {
                            holder.time.setTextColor(getResources().getColor(R.color.moser_green));
                    }
                    else
                        holder.time.setTextColor(getResources().getColor(R.color.black));

                    // The last three characters (the seconds ":00") are cut from start and end, so
                    // "08:15:00" shows as "08:15". Portrait puts the duration on a second line.
                    if(landscape)
                        holder.time.setText(String.format("%s - %s Uhr (%s Std. %s Min.)", timeRecording.startofwork.substring(0, timeRecording.startofwork.length() - 3), timeRecording.endofwork.substring(0, timeRecording.endofwork.length() - 3), quantity1, quantity2));
                    else
                        holder.time.setText(String.format("%s - %s Uhr\n(%s Std. %s Min.)", timeRecording.startofwork.substring(0, timeRecording.startofwork.length() - 3), timeRecording.endofwork.substring(0, timeRecording.endofwork.length() - 3), quantity1, quantity2));

                    // The plain tag is separate from the keyed tag that holds the holder, so
                    // setting it here does not replace the holder.
                    convertView.setTag(position);

                    // The entry id is kept on the delete and send views.
                    holder.delete.setTag(timeRecording.id);
                    holder.transmit.setTag(timeRecording.id);

                    break;
                case TYPE_SEPARATOR:
                    Date dateCurrRecord = null;
                    Date dateToday = null;

                    String dtCurrRecord = timerecordList.get(position).toString();

                    Calendar c = Calendar.getInstance(Locale.GERMANY);

                    // Today's date is formatted and parsed the same way as the header, so the
                    // comparison ignores the time of day.
                    String dtToday = String.format("%02d.%02d.%04d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));

                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

                    try {
                        dateCurrRecord = format.parse(dtCurrRecord);
                        dateToday = format.parse(dtToday);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Today's header reads "Heute"; other headers show their date string.
                    if(dateToday.compareTo(dateCurrRecord) == 0)
                        holder.seperator.setText("Heute");
                    else
                        holder.seperator.setText(timerecordList.get(position).toString());
                    break;
            }
            return convertView;
        }

    }

    /**
     * Removes entries dated on or before today minus the chronik setting, then saves the list. For
     * example, chronik 7 on the 10th of a month gives the 3rd as cutoff: entries from the 3rd are
     * removed and those from the 4th are kept. timeRecords must not be null.
     */
    public void deleteTimeRecordsByHistory() throws IOException {
        int chronik = Helper.GetSharedChronik(TimeRecordingViewController.this);
        Calendar lastChronikDay = Calendar.getInstance();

        // A day of month below 1 rolls into the previous month because Calendar is lenient; for
        // example, the 2nd minus 7 days lands near the end of the month before.
        lastChronikDay.set(Calendar.DAY_OF_MONTH, lastChronikDay.get(Calendar.DAY_OF_MONTH)-chronik);

        String dtInList = String .format("%02d.%02d.%04d", lastChronikDay.get(Calendar.DAY_OF_MONTH), lastChronikDay.get(Calendar.MONTH)+1, lastChronikDay.get(Calendar.YEAR));
        System.out.println(dtInList);

        int size = timeRecords.size()-1;
        // Walks backwards so that removing an element does not shift the ones still to be checked.
        for(int i = size; i >= 0; i--)
        {
            Date dateCurrRecord = null;
            Date dateChronik = null;

            String dtCurrRecord = timeRecords.get(i).carryoutdate;

            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

            try {
                dateCurrRecord = format.parse(dtCurrRecord);
                dateChronik = format.parse(dtInList);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // "Not after" includes the cutoff day itself.
            if (!dateCurrRecord.after(dateChronik)) {
                timeRecords.remove(i);
            }
        }

        // The pruned list replaces the stored one.
        String jsonTimeRecords = new Gson().toJson(timeRecords);
        Helper.UpdateData("moser_zeiterfassung_timerecords", jsonTimeRecords, TimeRecordingViewController.this);
    }

    @Override
    public void onBackPressed()
    {
        // Back moves the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);

    }
}
