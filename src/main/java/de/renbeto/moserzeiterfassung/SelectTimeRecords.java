/*
 * Lists stored time records grouped under date headings, lets the user tick records, and deletes
 * or transmits the ticked ones. ReadTimeRecs parses the stored JSON twice. timeRecords is sorted
 * and handed to the adapter. timeRecordsStandard keeps stored order, and delete, transmit and the
 * label counts look records up in it by id. Every reread is followed by FillListView, which clears
 * checkedID and resets both button labels, so each refill also drops the current selection. Row
 * taps flip the record's checked flag, toggle its id through HandleChecked and recount the numbers
 * shown on the delete and transmit labels.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.common.Helper;
import de.renbeto.objects.TimeRecording;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class SelectTimeRecords extends Activity
{
    ListView listView;
	TimeRecordingListAdapter adapter;
    TextView delete, transmit;
    boolean landscape = false;
	/**
	 * ReadTimeRecs replaces both lists. After FillListView, timeRecords holds the mixed list of
	 * date strings and records that the adapter shows, so an adapter position is also an index
	 * into it.
	 */
	ArrayList<TimeRecording> timeRecords = new ArrayList<TimeRecording>(), timeRecordsStandard = new ArrayList<TimeRecording>();
	/**
	 * Ids of ticked records, toggled by HandleChecked and emptied by each FillListView.
	 */
	ArrayList<Integer> checkedID = new ArrayList<Integer>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.select_time_records);
    	
    	ReadTimeRecs();
    	
    	this.listView = (ListView) findViewById(R.id.listView);
        delete = (TextView) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(View v)
			{
                // Does nothing without a selection. Otherwise it drops every ticked id from the
                // working list, writes the rest back under the same storage key and rereads. If no
                // records are left, the screen closes instead of showing an empty list.
                if(checkedID != null && checkedID.size() > 0)
                {
                    for(int i = 0; i < checkedID.size(); i++)
                    {
                        int currID = checkedID.get(i);
                        for(int j = 0; j < timeRecordsStandard.size(); j++)
                        {
                            if(timeRecordsStandard.get(j).id == currID)
                                timeRecordsStandard.remove(j);
                        }
                    }

                    Gson gson = new Gson();
                    String jsonTimeRecords = gson.toJson(timeRecordsStandard);
                    try
                    {
                        // A failed write is only logged, and the reread that follows shows
                        // whatever is still stored.
                        Helper.UpdateData("moser_zeiterfassung_timerecords", jsonTimeRecords, SelectTimeRecords.this);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    ReadTimeRecs();
                    if(timeRecords != null && timeRecords.size() > 0)
                        FillListView();
                    else
                        finish();
                }
			}
        });
        
        transmit = (TextView) findViewById(R.id.transmit);
        transmit.setOnClickListener(new View.OnClickListener()
        {	
			public void onClick(View v)
			{
                boolean jobTicketsOK = true;

                // Each ticked record needs a wage rate name or number, employees, and a voucher
                // number and caption that are neither empty nor "-". One record failing this
                // blocks the whole transmission and brings up the second dialog.
                if(checkedID != null && checkedID.size() > 0)
                {
                    // The marks go on a copy, so the selection itself stays as it is.
                    ArrayList<Integer> transmitID = new ArrayList<Integer>(checkedID);
                    for(int i = 0; i < checkedID.size(); i++)
                    {
                        int currID = checkedID.get(i);
                        for(int j = 0; j < timeRecordsStandard.size(); j++)
                        {
                            if(timeRecordsStandard.get(j).id == currID)
                            {
                                TimeRecording currRecord = timeRecordsStandard.get(j);
                                if((!currRecord.wagerate.isEmpty() || !currRecord.wagerateNumber.isEmpty()) && (!currRecord.employees.isEmpty())
                                    && (!currRecord.vouchernumber.isEmpty() && !currRecord.vouchernumber.equals("-") && !currRecord.voucherCaption.equals("-")
                                        && !currRecord.voucherCaption.isEmpty()))
                                {
                                    // already transmitted records are marked so they get skipped
                                    if(currRecord.status == 3)
                                        transmitID.set(i, -9999);
                                }
                                else
                                {
                                    jobTicketsOK = false;
                                    // The break leaves only the inner search. The outer loop goes
                                    // on, but jobTicketsOK stays false.
                                    break;
                                }
                            }
                        }
                    }

                    // Builds a comma-and-space list of the remaining ids, skipping the -9999
                    // marks; e.g. the copy [5, -9999, 8] gives "5, 8".
                    String ids = "";
                    for(int i = 0; i < transmitID.size(); i++)
                    {
                        if(transmitID.get(i) != -9999)
                        {
                            if (ids.equals(""))
                                ids = String.valueOf(transmitID.get(i));
                            else
                                ids = String.format("%s, %s", ids, String.valueOf(transmitID.get(i)));
                        }
                    }

                    if(jobTicketsOK)
                    {
                        // The label shows a count of zero only when every ticked record has status
                        // 3, as counted in the row click handler. In that case the ids string is
                        // empty, so this branch stops a transmission that has nothing to send.
                        if(!transmit.getText().toString().equals("\u00DCbermitteln (0)"))
                        {
                            try
                            {
                                // Receives the whole working list plus the comma list of ids. The
                                // reread and refill afterwards show the stored state and clear the
                                // selection.
                                Helper.TransmitTimeRecord(timeRecordsStandard, ids, SelectTimeRecords.this);

                                ReadTimeRecs();
                                FillListView();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(SelectTimeRecords.this).setPositiveButton("OK",
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {

                                        }
                                    });
                            alert.setTitle("Hinweis");
                            alert.setMessage("Bitte wählen Sie mindestens eine Buchung aus, welche noch nicht übermittelt wurde, um diese zu exportieren.");
                            alert.create();
                            alert.show();
                        }
                    }
                    else
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(SelectTimeRecords.this).setPositiveButton("OK",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {

                                    }
                                });
                        alert.setTitle("Hinweis");
                        alert.setMessage("Bitte mindestens Arbeitszettel, Mitarbeiter und Lohnart angeben, um die Buchung/en zu exportieren.");
                        alert.create();
                        alert.show();
                    }
                }
			}
        });
		
		// Must run after delete and transmit are looked up, because FillListView sets their text.
		FillListView();
    }

    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	// Reloads from storage and rebuilds the list each time the activity comes back to the
    	// front.
    	ReadTimeRecs();
		FillListView();
    }
    
	public void ReadTimeRecs()
	{
		String timeRecordJsonStr = null;
        try
        {
        	// On a read failure the string stays null. Gson then returns null for both lists,
        	// which the delete handler and FillListView treat like an empty list.
        	timeRecordJsonStr = Helper.ReadData("moser_zeiterfassung_timerecords", SelectTimeRecords.this);
		} 
        catch (IOException e)
        {
			e.printStackTrace();
		}

        Type type = new TypeToken<ArrayList<TimeRecording>>(){}.getType();
        // Parsing twice gives two sets of separate record objects. Sorting timeRecords and ticking
        // its records leave the order and objects of timeRecordsStandard untouched.
        timeRecords = new Gson().fromJson(timeRecordJsonStr, type);
        timeRecordsStandard = new Gson().fromJson(timeRecordJsonStr, type);
	}
	
	public void FillListView()
	{
		// Starting a new selection matches the fresh adapter, whose rows are built from newly
		// parsed records.
		checkedID = new ArrayList<Integer>();
        delete.setText("Löschen");
        transmit.setText("Übermitteln");

        if(timeRecords != null && timeRecords.size() > 0)
        {
            // Swaps the plain records for the grouped list of headers and records that the adapter
            // expects.
            timeRecords = GetSortedTimeRecords(timeRecords);

            adapter = new TimeRecordingListAdapter(timeRecords, landscape);
            listView.setAdapter(adapter);
        }
        else
            listView.setAdapter(null);
	}

    /**
     * Parses a dd.MM.yyyy string into a calendar at the start of that day. If parsing fails, the
     * calendar keeps the current moment from getInstance.
     */
    public Calendar getStartEndTime(String date)
    {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

        Calendar cStartTime = Calendar.getInstance(Locale.GERMANY);

        try {
            cStartTime.setTime(format.parse(date));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return cStartTime;
    }

    public ArrayList GetSortedTimeRecords(ArrayList<TimeRecording> timeRecords)
    {
        // Sorts in place with the oldest day first. Only the date is compared, and
        // Collections.sort is stable, so records of one day keep their stored order.
        Collections.sort(timeRecords, new Comparator<TimeRecording>()
        {
            @Override
            public int compare(TimeRecording record1, TimeRecording record2)
            {
                Calendar date1 = getStartEndTime(record1.carryoutdate);
                Calendar date2 = getStartEndTime(record2.carryoutdate);
                return date1.compareTo(date2);
            }
        });

        // mixes date strings (separator rows) and records
        ArrayList sortedArray = new ArrayList();

        // Builds the list with the newest day first. Example: day 1 records A and B, then day 2
        // record C. A gives [d1, A]. B gives [d1, B, A]. C gives [d2, C, d1, B, A]. Within a day,
        // later-sorted records end up on top.
        for(int i = 0; i < timeRecords.size(); i++)
        {
            TimeRecording currTimeRecord = timeRecords.get(i);

            if(sortedArray.size() > 0)
            {
                Date dateCurrRecord = null, dateInList = null;
                String dtCurrRecord = currTimeRecord.carryoutdate;
                // Index 0 always holds the newest header, because a header is only ever inserted
                // at the front.
                String dtInList = sortedArray.get(0).toString();

                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

                try
                {
                    dateCurrRecord = format.parse(dtCurrRecord);
                    dateInList = format.parse(dtInList);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The input is ascending, so a record either shares the front header's day or is
                // later. Equal days go under the existing header.
                if(dateCurrRecord.after(dateInList))
                {
                    sortedArray.add(0, currTimeRecord.carryoutdate);
                    sortedArray.add(1, currTimeRecord);
                }
                else
                    sortedArray.add(1, currTimeRecord);

            }
            else
            {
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
     * Toggles an id: it is removed if present, otherwise appended. So calling it twice for the
     * same id restores the earlier selection.
     */
    public void HandleChecked(int id)
    {
        boolean isIn = false;
        for(int i = 0; i < checkedID.size(); i++)
        {
            // The Integer is unboxed, so values are compared rather than object identity.
            if(checkedID.get(i) == id)
            {
                checkedID.remove(i);
                isIn = true;
                break;
            }
        }

        if(!isIn)
            checkedID.add(id);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        ReadTimeRecs();
        // The flag picks the one-line or two-line time text in the rows. The refill clears any
        // selection made before the rotation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            landscape = true;
            FillListView();
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            landscape = false;
            FillListView();
        }
    }

	/**
	 * Shows a mixed list where date strings become heading rows and TimeRecording objects become
	 * tappable record rows.
	 */
	public class TimeRecordingListAdapter extends BaseAdapter
	{
		public ArrayList timerecordList = new ArrayList();
		public boolean landscape = false;
		private LayoutInflater mInflater;
		/**
		 * TYPE_MAX_COUNT is the number of row kinds, returned by getViewTypeCount.
		 */
		private static final int TYPE_ITEM = 0, TYPE_SEPARATOR = 1, TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		
		public TimeRecordingListAdapter(ArrayList timerecordList, boolean landscape)
		{
			this.landscape = landscape;
			this.timerecordList = timerecordList;
			mInflater = (LayoutInflater) SelectTimeRecords.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getItemViewType(int position)
		{
			// Only TimeRecording instances count as items. Anything else, here the date strings,
			// is a separator.
			return (timerecordList.get(position).getClass() == TimeRecording.class) ? TYPE_ITEM : TYPE_SEPARATOR;
		}
		
		public int getViewTypeCount()
		{
			// With two view types declared, ListView only hands back a recycled view of the same
			// kind. That keeps the holder fields read below matching the layout that was inflated.
			return TYPE_MAX_COUNT;
		}
		     
		public int getCount()
		{
			return timerecordList.size();
		}

		public Object getItem(int position)
		{
			return timerecordList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			int type = getItemViewType(position);

            if(convertView == null)
			{
				holder = new ViewHolder();
				switch (type)
				{
				    case TYPE_ITEM:
					    convertView = mInflater.inflate(R.layout.time_record_view, null);
					    holder = new ViewHolder();
					    holder.time = (TextView) convertView.findViewById(R.id.textViewTime);
                        holder.voucherNum = (TextView) convertView.findViewById(R.id.voucherNum);
                        holder.jobTicket = (TextView) convertView.findViewById(R.id.jobTicket);
                        holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
					    break;
				    case TYPE_SEPARATOR:
					    convertView = mInflater.inflate(R.layout.time_record_seperator, null);
					    holder.seperator = (TextView) convertView.findViewById(R.id.textView);
                        // The empty listener makes heading rows take the tap themselves, so a tap
                        // there does nothing.
                        convertView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v) {
                            }
                        });
					    break;
				}
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			switch (type)
			{
			    case TYPE_ITEM:

				    final TimeRecording timeRecording = (TimeRecording) timerecordList.get(position);
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.check));

                    // The checked flag restores the tick mark when a row is redrawn or recycled.
                    if(timeRecords.get(position).checked)
                        holder.imageView.setVisibility(View.VISIBLE);
                    else
                        holder.imageView.setVisibility(View.INVISIBLE);

                    holder.voucherNum.setText(timeRecording.vouchernumber);
                    if(!timeRecording.voucherCaption.equals("-"))
                        holder.jobTicket.setText(String.format("(%s)", timeRecording.voucherCaption));
                    else
                        holder.jobTicket.setText("-");

                    // quantity must contain a comma. For example, "2,30" shows as 2 Std. 30 Min.
                    String[] quantities = timeRecording.quantity.split(",");
                    String quantity1 = quantities[0];
                    String quantity2 = quantities[1];

                    // Records with status 0 or 1 get green time text; every other status gets
                    // black.
                    if(timeRecording.status == 1)
                        holder.time.setTextColor(getResources().getColor(R.color.moser_green));
                    else if(timeRecording.status == 0)
                        holder.time.setTextColor(getResources().getColor(R.color.moser_green));
                    else
                        holder.time.setTextColor(getResources().getColor(R.color.black));

                    // The last three characters of start and end are cut off, so both values need
                    // at least three characters.
                    if(landscape)
                        holder.time.setText(String.format("%s - %s Uhr (%s Std. %s Min.)", timeRecording.startofwork.substring(0, timeRecording.startofwork.length() - 3),
                            timeRecording.endofwork.substring(0, timeRecording.endofwork.length() - 3), quantity1, quantity2));
                    else
                        holder.time.setText(String.format("%s - %s Uhr\n(%s Std. %s Min.)", timeRecording.startofwork.substring(0, timeRecording.startofwork.length() - 3),
                            timeRecording.endofwork.substring(0, timeRecording.endofwork.length() - 3), quantity1, quantity2));

                    final ViewHolder finalHolder = holder;
				    // The listener is set again on every bind, so a recycled row acts on the
				    // record it now shows.
				    convertView.setOnClickListener(new View.OnClickListener()
				    {
					    public void onClick(View v)
					    {
                            System.out.println(timeRecording.id);
						    if(timeRecording.checked)
                            {
							    timeRecording.checked = false;
                                finalHolder.imageView.setVisibility(View.INVISIBLE);
                            }
						    else
                            {
                                timeRecording.checked = true;
                                finalHolder.imageView.setVisibility(View.VISIBLE);
                            }

                            HandleChecked(timeRecording.id);

                            int count = checkedID.size();
                            if(count == 0)
                            {
                                delete.setText("Löschen");
                                transmit.setText("Übermitteln");
                            }
                            else
                            {
                                // Starts from the number of ticked records and subtracts those
                                // with status 3 in the working list. Example: three ticked, one
                                // with status 3, gives "Löschen (3)" and "Übermitteln (2)".
                                int countTransmitable = checkedID.size();
                                for(int i = 0; i < checkedID.size(); i++)
                                {
                                    int currID = checkedID.get(i);
                                    for(int j = 0; j < timeRecordsStandard.size(); j++)
                                    {
                                        int currTimeRecID = timeRecordsStandard.get(j).id;
                                        if(currTimeRecID == currID)
                                        {
                                            if(timeRecordsStandard.get(j).status == 3)
                                                countTransmitable--;
                                        }
                                    }
                                }

                                delete.setText("Löschen (" + String.valueOf(count) + ")");
                                transmit.setText("Übermitteln (" + String.valueOf(countTransmitable) + ")");
                            }
					    }
					}
				);
				break;
			    case TYPE_SEPARATOR:
                String dtCurrRecord = timerecordList.get(position).toString();
                Calendar c = Calendar.getInstance(Locale.GERMANY);
                // Today is formatted in the same dd.MM.yyyy pattern and parsed back. Both Dates
                // then sit at the start of the day and compare equal for the same day.
                String dtToday = String.format("%02d.%02d.%04d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));

                Date dateCurrRecord = null, dateToday = null;

                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

                try
                {
                    dateCurrRecord = format.parse(dtCurrRecord);
                    dateToday = format.parse(dtToday);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // Today's heading reads "Heute"; any other day shows the date string itself.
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
	 * Caches the child views of a row. A separator only fills seperator; a record row fills the
	 * other four.
	 */
	class ViewHolder
	{
		TextView time, seperator, voucherNum, jobTicket;
        ImageView imageView;
	}
}
