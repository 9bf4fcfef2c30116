/*
 * Single-choice list of the stored job tickets. onCreate loads them from JSON through
 * Helper.ReadData and Gson, and builds ListAdapterJobTicket and the click listener only when the
 * list is non-empty. Tapping a row returns that ticket's vouchernumber and caption as extras with
 * RESULT_OK and finishes the activity. Leaving with back sets no result in this code.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.common.Helper;
import de.renbeto.objects.JobTicket;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class SelectJobTicket extends Activity {

    ListAdapterJobTicket adapter;

    ListView listView;

    ArrayList<JobTicket> jobTicketList = new ArrayList<JobTicket>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_jobticket);

        ReadJobTickets();

        listView = (ListView)findViewById(R.id.listView);

        // Gson yields null when no data was read, so this guard keeps FillListView and the adapter
        // away from a null list; the list view then stays empty.
        if(jobTicketList != null && jobTicketList.size() > 0) {
            FillListView();
        }

    }

    public void FillListView() {

        adapter = new ListAdapterJobTicket(this, jobTicketList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // position indexes jobTicketList directly. This works because the adapter was
                // given the same list and shows it unfiltered and in order.
                JobTicket selectedJobTicket = jobTicketList.get(position);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("vouchernumber", selectedJobTicket.vouchernumber);
                returnIntent.putExtra("caption", selectedJobTicket.caption);
                // The result must be set before finish so the caller receives it.
                setResult(RESULT_OK, returnIntent);

                finish();

            }
        });
    }

    public void ReadJobTickets() {

        String jsonToStr = null;

        try {
            jsonToStr = Helper.ReadData("moser_zeiterfassung_jobtickets", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Type type = new TypeToken<ArrayList<JobTicket>>() {}.getType();
        jobTicketList = new Gson().fromJson(jsonToStr, type);

    }


    public class ListAdapterJobTicket extends BaseAdapter {

        /**
         * Replaced by the constructor argument, so this empty list is dropped.
         */
        ArrayList<JobTicket> listJobTicket = new ArrayList<JobTicket>();

        class ViewHolder {
            TextView jobTicket;
        }

        private LayoutInflater l_Inflater;

        public ListAdapterJobTicket(Context context, ArrayList<JobTicket> listJobTicket) {
            this.listJobTicket = listJobTicket;
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return listJobTicket.size();
        }

        public Object getItem(int position) {
            return listJobTicket.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                // Reuses the wagerate row layout and its tvWagerate text view for job tickets.
                convertView = l_Inflater.inflate(R.layout.wagerate_list_view, null);

                holder = new ViewHolder();
                holder.jobTicket = (TextView) convertView.findViewById(R.id.tvWagerate);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String currVouchernumber = listJobTicket.get(position).vouchernumber;
            String currCaption = listJobTicket.get(position).caption;
            String currTopic = listJobTicket.get(position).topic;

            // Example: voucher "A-100", caption "Roof" and topic "Repair" show as "A-100 (Roof -
            // Repair)". A null field prints as "null" through String.format.
            holder.jobTicket.setText(String.format("%s (%s - %s)", currVouchernumber, currCaption, currTopic));

            return convertView;
        }

    }

}
