/*
 * Lists the stored job tickets and lets the user open one for editing, create a new one, or delete
 * one after confirming. The list is read from storage in onCreate and again in onRestart, so
 * changes saved by the edit screen appear on return. Each fill creates a new adapter over the
 * current list, and the click handlers read the jobticketList field at click time. Deleting
 * removes from that same list, refreshes the adapter and rewrites the stored JSON.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.adapter.ListAdapterJobticket;
import de.renbeto.common.Helper;
import de.renbeto.objects.JobTicket;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class JobTicketViewController extends Activity{
	
	
	ListView listView;
	ArrayList<JobTicket> jobticketList = new ArrayList<JobTicket>();
	ListAdapterJobticket adapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobticket_view);
        
        ReadJobTickets();
        
        listView = (ListView)findViewById(R.id.listView);
        
        // With no stored tickets, the list view gets no adapter and no listeners.
        if(jobticketList != null && jobticketList.size()>0)
        {
        	FillListView();
        }
    
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reread from storage because the edit screen saves its changes when it finishes.
		ReadJobTickets();
		if(jobticketList != null && jobticketList.size()>0)
        {
        	FillListView();
        }
	}
	
	public void FillListView()
    {
		adapter = new ListAdapterJobticket(JobTicketViewController.this, jobticketList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	
	 public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	 {
		 	// position indexes the list the adapter was built on, which is the current value of
		 	// the field.
		 	JobTicket currJobTicket = jobticketList.get(position);
	    	Intent intent = new Intent(JobTicketViewController.this,JobTicketEditViewController.class);	
	    	
    		// These are the extra keys the edit screen reads; a present "vouchernumber" extra
    		// makes it update an existing ticket rather than append one.
    		intent.putExtra("vouchernumber", currJobTicket.vouchernumber);
    		intent.putExtra("caption", currJobTicket.caption);
    		
    		intent.putExtra("topic", currJobTicket.topic);
    		intent.putExtra("name1", currJobTicket.name1);
    		intent.putExtra("name2", currJobTicket.name2);
    		intent.putExtra("name3", currJobTicket.name3);
    		
    		intent.putExtra("street", currJobTicket.street);
    		intent.putExtra("plz", currJobTicket.postcode);
    		intent.putExtra("city", currJobTicket.city);
    		
	    	startActivity(intent);
	 }
	});
		
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
	
		@Override
	    public boolean onItemLongClick(AdapterView<?> parent, View view,final int position,long id) 
		{
			 AlertDialog.Builder alert = new AlertDialog.Builder(JobTicketViewController.this)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
			        public void onClick(DialogInterface dialog, int which) {
			          // position is declared final so this dialog callback can still use it after
			          // the long-click handler has returned.
			          jobticketList.remove(position);
			          adapter.notifyDataSetChanged();
			          // The whole remaining list is saved, replacing the stored JSON.
			          String jsonJobTicket = new Gson().toJson(jobticketList);
			          try {
						Helper.UpdateData("moser_zeiterfassung_jobtickets", jsonJobTicket, JobTicketViewController.this);
					} catch (IOException e) {
						e.printStackTrace();
					}
			        }
			    }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        }
			    });
	
			 alert.setTitle("Löschen");
			 alert.setMessage("Soll der Arbeitszettel mit der Buchungsnummer: "+jobticketList.get(position).vouchernumber+" entfernt werden?");
			 alert.create();
			 alert.show();
	    
			// Returning true consumes the long press, so it does not also trigger the item click.
			return true;
		}
	});
}
	
	public void onClickNewJobTicket(View view) 
	{ 
		Intent intent = new Intent(this,JobTicketEditViewController.class);
		startActivity(intent);
	}
	
	public void ReadJobTickets()
	{
		String jsonToStr = null;
		try {
			jsonToStr = Helper.ReadData("moser_zeiterfassung_jobtickets", this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Type type = new TypeToken<ArrayList<JobTicket>>() {}.getType();
		// On a read failure jsonToStr stays null and Gson returns null, which is why callers check
		// the list for null.
		jobticketList = new Gson().fromJson(jsonToStr, type);
	}
}
