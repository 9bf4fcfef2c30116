/*
 * Lets the user create or edit one job ticket, and saves the full job ticket list when Back is
 * pressed. onCreate loads the stored list and, when a "vouchernumber" extra is present, fills the
 * nine fields from extras. onBackPressed then either updates every stored ticket whose voucher
 * number equals that original extra, or appends a new ticket. In both cases it rewrites the stored
 * JSON.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.common.Helper;
import de.renbeto.objects.JobTicket;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class JobTicketEditViewController extends Activity{
	
	
	ArrayList<JobTicket> jobticketList = new ArrayList<JobTicket>();
    
	EditText vouchernumber;
    EditText caption;
    
    EditText shortName;
    
    EditText name1;
    EditText name2;
    EditText name3;
   
    
    EditText street;
    EditText plz;
    EditText city;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobticket_edit_view);
        
        String jsonToStr = null;
		try {
			jsonToStr = Helper.ReadData("moser_zeiterfassung_jobtickets", this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Type type = new TypeToken<ArrayList<JobTicket>>() {}.getType();
		jobticketList = new Gson().fromJson(jsonToStr, type);
		
		// Only a null result is replaced; an empty stored list is kept as it is.
		if(jobticketList == null)
			jobticketList = new ArrayList<JobTicket>();
		
		vouchernumber = (EditText)findViewById(R.id.vouchernumber);
		caption = (EditText)findViewById(R.id.caption);
		
		shortName = (EditText)findViewById(R.id.shortName);
		
		name1 = (EditText)findViewById(R.id.name1);
	    name2 = (EditText)findViewById(R.id.name2);
	    name3 = (EditText)findViewById(R.id.name3);
	   
	    
	    street = (EditText)findViewById(R.id.street);
	    plz = (EditText)findViewById(R.id.plz);
	    city = (EditText)findViewById(R.id.city);
	    
	    // The extra keys match those the list screen sends: "topic" fills the short name field and
	    // "plz" fills the postcode field.
	    if(getIntent().hasExtra("vouchernumber"))
        {
	    	vouchernumber.setText(getIntent().getExtras().getString("vouchernumber"));
	    	caption.setText(getIntent().getExtras().getString("caption"));
	    	shortName.setText(getIntent().getExtras().getString("topic"));
	    	name1.setText(getIntent().getExtras().getString("name1"));
	    	name2.setText(getIntent().getExtras().getString("name2"));
	    	name3.setText(getIntent().getExtras().getString("name3"));
	    	street.setText(getIntent().getExtras().getString("street"));
	    	plz.setText(getIntent().getExtras().getString("plz"));
	    	city.setText(getIntent().getExtras().getString("city"));
        }
	    
    }

	@Override
    public void onBackPressed() 
    { 
		// The fields are read after the base call; their views still hold the user's text while
		// the activity finishes.
		super.onBackPressed();
		
		// A ticket with an empty voucher number is never saved.
		if(!vouchernumber.getText().toString().equals(""))
		{
			if(getIntent().hasExtra("vouchernumber"))
			{
				// This local holds the original voucher number from the intent and shadows the
				// field, which is why the field is reached through this.vouchernumber below.
				String vouchernumber = getIntent().getExtras().getString("vouchernumber");
				for(int k = 0;k<jobticketList.size();k++)
				{
					// Matching uses the original number, so changing the voucher number field
					// renames the ticket. Every ticket with that number is overwritten, not only
					// the first.
					if(jobticketList.get(k).vouchernumber.equals(vouchernumber))
					{
						jobticketList.get(k).vouchernumber = this.vouchernumber.getText().toString();
						jobticketList.get(k).caption = caption.getText().toString();
						jobticketList.get(k).topic = shortName.getText().toString();
						jobticketList.get(k).name1 = name1.getText().toString();
						jobticketList.get(k).name2 = name2.getText().toString();
						jobticketList.get(k).name3 = name3.getText().toString();
						jobticketList.get(k).street = street.getText().toString();
						jobticketList.get(k).postcode = plz.getText().toString();
						jobticketList.get(k).city = city.getText().toString();
					}
				}
				String jsonJobtickets = new Gson().toJson(jobticketList);
				try {
					Helper.UpdateData("moser_zeiterfassung_jobtickets", jsonJobtickets, JobTicketEditViewController.this);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				// Built from the same fields the edit branch copies, with the short name going to
				// topic and plz going to postcode.
				JobTicket newJobTicket = new JobTicket();
				newJobTicket.vouchernumber = vouchernumber.getText().toString();
				newJobTicket.caption = caption.getText().toString();
				newJobTicket.topic = shortName.getText().toString();
				newJobTicket.name1 = name1.getText().toString();
				newJobTicket.name2 = name2.getText().toString();
				newJobTicket.name3 = name3.getText().toString();
				newJobTicket.street = street.getText().toString();
				newJobTicket.postcode = plz.getText().toString();
				newJobTicket.city = city.getText().toString();
				jobticketList.add(newJobTicket);
				
				String jsonJobtickets = new Gson().toJson(jobticketList);
				try {
					Helper.UpdateData("moser_zeiterfassung_jobtickets", jsonJobtickets, JobTicketEditViewController.this);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
	}
	
}
