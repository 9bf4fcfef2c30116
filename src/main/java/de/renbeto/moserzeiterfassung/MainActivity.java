/*
 * Loads the stored time recordings when the screen is created and lets the user search them by
 * text, open the administration or history screens, or close this screen. ReadTimeRecs fills
 * timeRecordList from JSON through Helper.ReadData and Gson. OnClickSearch runs when the
 * keyboard's search or done action fires on etSearch. It filters that list into foundTimeRecords,
 * then either hands the matching ids to TimeRecordSearchResults or shows a dialog. Because
 * ReadTimeRecs runs in onCreate, searches work on the data as it was loaded then.
 */
package de.renbeto.moserzeiterfassung;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.common.Helper;
import de.renbeto.objects.TimeRecording;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {

    EditText etSearch;

    /**
     * Holds every recording read by ReadTimeRecs. It becomes null when no JSON could be read, and
     * OnClickSearch checks for that before searching.
     */
    ArrayList<TimeRecording> timeRecordList = new ArrayList<TimeRecording>();
    /**
     * Rebuilt at the start of each search and filled only with the records that matched.
     */
    ArrayList<TimeRecording> foundTimeRecords = new ArrayList<TimeRecording>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The data must be loaded before the editor listener below can trigger a search.
        ReadTimeRecs();

        etSearch = (EditText)findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the search and done keyboard actions start a search, so either IME button
                // works.
                if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    OnClickSearch();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for it still runs.
                return false;
            }
        });
    }

    public void onClickAdministration(View view) {
        startActivity(new Intent(MainActivity.this, AdministrationViewController.class));
    }

    /**
     * Finishes this activity instead of starting another one, returning to whatever screen lies
     * below it on the back stack.
     */
    public void onClickTimeRecording(View view) {
        finish();
    }

    public void onClickChronik(View view) {
        startActivity(new Intent(MainActivity.this, Chronik.class));
    }

    /**
     * Substring search over each record's fields in a fixed order: wagerate, key, employees,
     * quantity, vouchernumber, voucherCaption, carryoutdate, startofwork, endofwork, time, place.
     * The continue statements stop at the first matching field, so a record is added at most once.
     * Example: input "Ber" becomes "ber" and matches a record whose place is "Berlin", because
     * place is lowercased to "berlin".
     */
    public void OnClickSearch() {

        // A fresh list, so hits from an earlier search never carry over.
        foundTimeRecords = new ArrayList<TimeRecording>();

        // Three outcomes: no data loaded, an empty input, or an actual search with hits or no
        // hits.
        if(timeRecordList != null && timeRecordList.size() > 0) {

            if(!etSearch.getText().toString().equals("")) {

                // The query is lowercased once here. Text fields such as wagerate, key, employees,
                // the voucher fields and place are lowercased before contains, so matching on them
                // ignores case.
                CharSequence lookFor = etSearch.getText().toString().toLowerCase();

                for(int i = 0; i < timeRecordList.size(); i++) {

                    TimeRecording currTimeRecord = timeRecordList.get(i);

                    String wagerate = currTimeRecord.wagerate.toLowerCase();
                    if(wagerate.contains(lookFor)) {
                        foundTimeRecords.add(timeRecordList.get(i));
                        continue;
                    }
                    else {
                        String key = currTimeRecord.key.toLowerCase();
                        if(key.contains(lookFor)) {
                            foundTimeRecords.add(timeRecordList.get(i));
                            continue;
                        }
                        else {
                            String employees = currTimeRecord.employees.toLowerCase();
                            if(employees.contains(lookFor)) {
                                foundTimeRecords.add(timeRecordList.get(i));
                                continue;
                            }
                            else {
                                // quantity, carryoutdate, startofwork, endofwork and time are
                                // compared as stored, without lowercasing.
                                String quantity = currTimeRecord.quantity;
                                if (quantity.contains(lookFor)) {
                                    foundTimeRecords.add(timeRecordList.get(i));
                                    continue;
                                }
                                else {
                                    String vouchernumber = currTimeRecord.vouchernumber.toLowerCase();
                                    if (vouchernumber.contains(lookFor)) {
                                        foundTimeRecords.add(timeRecordList.get(i));
                                        continue;
                                    }
                                    else {
                                        String coucherCaption = currTimeRecord.voucherCaption.toLowerCase();
                                        if (coucherCaption.contains(lookFor)) {
                                            foundTimeRecords.add(timeRecordList.get(i));
                                            continue;
                                        }
                                        else {
                                            String carryOutDate = currTimeRecord.carryoutdate;
                                            if (carryOutDate.contains(lookFor)) {
                                                foundTimeRecords.add(timeRecordList.get(i));
                                                continue;
                                            }
                                            else {
                                                String startOfWork = currTimeRecord.startofwork;
                                                if (startOfWork.contains(lookFor)) {
                                                    foundTimeRecords.add(timeRecordList.get(i));
                                                    continue;
                                                }
                                                else {
                                                    String endOfWork = currTimeRecord.endofwork;
                                                    if (endOfWork.contains(lookFor)) {
                                                        foundTimeRecords.add(timeRecordList.get(i));
                                                        continue;
                                                    }
                                                    else {
                                                        String time = currTimeRecord.time;
                                                        if (time.contains(lookFor)) {
                                                            foundTimeRecords.add(timeRecordList.get(i));
                                                            continue;
                                                        }
                                                        else {
                                                            String place = currTimeRecord.place.toLowerCase();
                                                            if (place.contains(lookFor)) {
                                                                foundTimeRecords.add(timeRecordList.get(i));
                                                                continue;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                if(foundTimeRecords != null && foundTimeRecords.size() > 0) {

                    // comma separated list of the ids of all hits
                    String ids = "";

                    // Builds the id list. Example: hits with ids 4, 9 and 12 give "4,9,12", and
                    // the first id gets no leading comma.
                    for(int i = 0; i < foundTimeRecords.size(); i++) {

                        if(i == 0) {
                            ids = String.valueOf(foundTimeRecords.get(i).id);
                        }
                        else {
                            ids = String.format("%s,%s", ids, String.valueOf(foundTimeRecords.get(i).id));
                        }
                    }

                    // The receiving activity gets only the id string under the extra "ids" and
                    // must find the records itself.
                    Intent intent = new Intent(this, TimeRecordSearchResults.class);
                    intent.putExtra("ids", ids);
                    startActivity(intent);
                }
                else {

                    // No-hits dialog. Its OK listener is empty, so the button only dismisses the
                    // dialog.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                }
                            });
                    alert.setTitle("Keine Treffer");
                    alert.setMessage("Ihre Suche ergab keine Treffer.");

                    alert.create();
                    alert.show();
                }

            }
            else {
                // Shown when the search field is empty; no records are scanned.
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        });
                alert.setTitle("Keine Eingabe");
                alert.setMessage("Bitte tätigen Sie eine Eingabe, um nach Stundenbuchungen zu suchen.");

                alert.create();
                alert.show();
            }

        }
        else {
            // Reached when the stored data was null or an empty list.
            AlertDialog.Builder alert = new AlertDialog.Builder(this)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    });
            alert.setTitle("Keine Stundenbuchungen");
            alert.setMessage("Zur Zeit befinden sich keine Stundenbuchungen in den Listen.");

            alert.create();
            alert.show();
        }
    }

    /**
     * If ReadData throws, the stack trace is printed and the JSON string stays null. Gson returns
     * null for null input, which leaves timeRecordList null; OnClickSearch treats that as no
     * records.
     */
    public void ReadTimeRecs() {

        String timeRecordJsonStr = null;

        try {
            timeRecordJsonStr = Helper.ReadData("moser_zeiterfassung_timerecords", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The anonymous TypeToken subclass captures the generic type ArrayList<TimeRecording>, so
        // Gson builds TimeRecording elements instead of untyped maps.
        Type type = new TypeToken<ArrayList<TimeRecording>>() {}.getType();
        timeRecordList = new Gson().fromJson(timeRecordJsonStr, type);

    }

}
