/*
 * Shows the stored wage rates in a list and returns the tapped one to the calling screen.
 * ReadWagerate parses the stored JSON into wagerateList, and FillListView hands that same list to
 * the adapter, so a tapped position indexes both alike. The result carries the rate name,
 * classification and number as string extras under RESULT_OK, then the screen closes.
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
import de.renbeto.objects.Wagerate;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class SelectWagerate extends Activity
{
    ArrayList<Wagerate> wagerateList = new ArrayList<Wagerate>();
    ListView listView;
	ListAdapterWagerate adapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.select_wagerate);
    	
    	ReadWagerate();
		
    	listView = (ListView) findViewById(R.id.listView);
		
		// With no stored rates, no adapter or click listener is set and the list stays empty.
		if(wagerateList != null && wagerateList.size() > 0)
			FillListView();
	}

    public void FillListView()
    {
    	adapter = new ListAdapterWagerate(this, wagerateList);
    	listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
                // position indexes wagerateList directly, because the adapter was built on that
                // same list.
                Wagerate selectedWagerate = wagerateList.get(position);
	        	String selectedWagerateString = selectedWagerate.wagerate;
                String selectedWagerateClassification = selectedWagerate.classification;
                String selectedWagerateNumber = selectedWagerate.number;

                Intent returnIntent = new Intent();
                returnIntent.putExtra("wagerate", selectedWagerateString);
                returnIntent.putExtra("classification", selectedWagerateClassification);
                returnIntent.putExtra("number", selectedWagerateNumber);

                // The result has to be set before finish so that it reaches the caller.
                setResult(RESULT_OK, returnIntent);

                finish();
	        }
        });
    }
    
    public void ReadWagerate()
	{
		String jsonToStr = null;
		try
		{
			// On a read failure the string stays null, Gson returns null, and onCreate then skips
			// filling the list.
			jsonToStr = Helper.ReadData("moser_zeiterfassung_wagerate", SelectWagerate.this);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}

        Type type = new TypeToken<ArrayList<Wagerate>>(){}.getType();
        wagerateList = new Gson().fromJson(jsonToStr, type);
	}
    
    public class ListAdapterWagerate extends BaseAdapter
    {
    	ArrayList<Wagerate> wagerates = new ArrayList<Wagerate>();
    	private LayoutInflater l_Inflater;
    	 
        public ListAdapterWagerate(Context context, ArrayList<Wagerate> wagerates)
        { 
        	this.wagerates = wagerates;
            l_Inflater = LayoutInflater.from(context);
        }
 
        public int getCount() 
        { 
            return wagerates.size();
        }
 
        public Object getItem(int position) 
        { 
            return wagerates.get(position);
        }
 
        public long getItemId(int position)
        {
            return position;
        }
        
        /**
         * The holder is kept in the view's tag, so a recycled row reuses its looked-up text view.
         */
        public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = l_Inflater.inflate(R.layout.wagerate_list_view, null);
				holder = new ViewHolder();
	            holder.wagerate = (TextView) convertView.findViewById(R.id.tvWagerate);
	            convertView.setTag(holder);
            }
			else
			{
	            holder = (ViewHolder) convertView.getTag();
	        }
			
	        String currGroups;
            // Only the rate name is shown; classification and number appear only in the returned
            // result.
            currGroups = wagerates.get(position).wagerate;
	        holder.wagerate.setText(currGroups);
			
			return convertView;
		}
        
        class ViewHolder
        {
            TextView wagerate;
        }
    }
}
