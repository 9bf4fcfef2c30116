/*
 * Imports an XML document into the app's stored JSON lists of job tickets, wage rates and
 * employees. Each constructor parses the same string three times with SAX, in a fixed order. Job
 * tickets come first, because that step may set the shared Common.jobTicketContainsCoreData flag.
 * The employee step then reads that flag to choose between merging and replacing, and clears it at
 * the end. Each step reads and rewrites its own list through Helper under its own storage key
 * using Gson. Each step catches and logs its own exceptions, so a failure in one step does not
 * stop the later ones.
 */
package de.renbeto.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.moserzeiterfassung.ParseXMLEmployee;
import de.renbeto.moserzeiterfassung.ParseXMLJobtickets;
import de.renbeto.moserzeiterfassung.ParseXMLWagerate;
import de.renbeto.objects.Employee;
import de.renbeto.objects.JobTicket;
import de.renbeto.objects.Wagerate;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LoadData {
	
	
	/**
	 * XML passed to the constructor; all three parse steps read this same string.
	 */
	String newXML = "";
	
	/**
	 * Used for storage access through Helper and, in the job ticket step, to build the failure
	 * dialog.
	 */
	Context context;
	
	
	public LoadData(Context repContext,String xml)
	{
		context = repContext;
		newXML = xml;
		
		// The job ticket step must run before the employee step, which depends on the flag this
		// step may set.
		FillJobticketist();
		FillWagerateList();
		FillEmployeeList();
	}
	
	/**
	 * Runs exactly the same steps as the two-argument constructor; the int argument is never read.
	 */
	public LoadData(Context repContext,String xml,int dummy)
	{
		context = repContext;
		newXML = xml;
		
		FillJobticketist();
		FillWagerateList();
		FillEmployeeList();
	}
	
	//XML_HANDLING
	public void FillJobticketist()
	{
		
		ParseXMLJobtickets(newXML);
		
	}
	public void FillEmployeeList()
	{
		
		ParseXMLEmployee(newXML);
		
	}
	public void FillWagerateList()
	{
		
		ParseXMLWager(newXML);
		
		
		
	}
	
	/**
	 * Parses job tickets and appends them to the stored list. If any voucher number is already
	 * stored, nothing is saved and a dialog is shown instead.
	 */
	public void ParseXMLJobtickets(String xml) {
		try {
		
		BufferedReader br = new BufferedReader( new StringReader(xml));
	    InputSource is = new InputSource( br );
		ParseXMLJobtickets parser = new ParseXMLJobtickets();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser sp = factory.newSAXParser();
		XMLReader reader = sp.getXMLReader();
		reader.setContentHandler(parser);
		reader.parse(is);
		
		ArrayList<JobTicket> newJobTicketList = parser.jobticketList;
		boolean hasEmployees = parser.hasEmployees;
		
		System.out.println(newJobTicketList.size());
		
		// The flag is set only when tickets were found and the parser reported employees;
		// otherwise it is left as it was, not cleared.
		if(newJobTicketList != null && newJobTicketList.size() > 0 && hasEmployees)
			Common.jobTicketContainsCoreData = true;
		
		if(newJobTicketList != null && newJobTicketList.size()>0)
		{
			ArrayList<JobTicket> jobTicketList = null;
			try
			{
				// A missing file leaves jobTicketList null, and the new tickets then become the
				// whole stored list.
				String jsonToStr = Helper.ReadData("moser_zeiterfassung_jobtickets", context);
				Type type = new TypeToken<ArrayList<JobTicket>>() {}.getType();
				jobTicketList = new Gson().fromJson(jsonToStr, type);
			}
			catch(FileNotFoundException e)
			{
				System.out.println("EXCEPTION ALARM");
			}
			
			// Becomes true as soon as any new voucher number matches any stored one, and is never
			// reset. For example, new vouchers [A1, B2] against stored [B2] gives true.
			boolean doublette = false;
			if(jobTicketList != null && jobTicketList.size() > 0 && newJobTicketList != null && newJobTicketList.size()>0)
			{
				for(int createTicket = 0;createTicket<newJobTicketList.size();createTicket++)
				{
					String currVouchernumber = newJobTicketList.get(createTicket).vouchernumber;
					for(int getDoublette = 0;getDoublette<jobTicketList.size();getDoublette++)
					{
						String vouchernumberTicket = jobTicketList.get(getDoublette).vouchernumber;
						if(currVouchernumber.equals(vouchernumberTicket))
						{
							doublette = true;
							break;
						}
					}
				}
			}
			
			// One duplicate rejects the whole batch, including the tickets that were not
			// duplicates.
			if(doublette)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(context)
	    	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
	    	    	        // Do nothing
	    	    	    }	
	    	    	});
	    	    	 
	    	    	alert.setTitle("Import fehlgeschlagen");
	    	    	alert.setMessage("Import der Aufträge wurde abgebrochen, da dieser entweder Doubletten enthält oder beschädigt ist.");
	    	    	alert.create();
	    	    	alert.show();
			}
			else
			{
				// Appends to the existing tickets when there are any; otherwise the parsed tickets
				// alone are written.
				if(jobTicketList != null && jobTicketList.size()>0)
				{
					for(int neuesticket =0; neuesticket<newJobTicketList.size();neuesticket++)
					{
						jobTicketList.add(newJobTicketList.get(neuesticket));
					}
					
					String jsonJobticket = new Gson().toJson(jobTicketList);
					Helper.UpdateData("moser_zeiterfassung_jobtickets", jsonJobticket, context);
				}
				else
				{
					String jsonJobticket = new Gson().toJson(newJobTicketList);
					Helper.UpdateData("moser_zeiterfassung_jobtickets", jsonJobticket, context);
				}	
			}
			
			
			
			
			
			
			
		}
		
		
		
		
		
		

		} catch (Exception e) {
		    	Log.e("Jobs", "Exception parse xml :"+e);
		}
		
		
	}
	
	/**
	 * Parses employees and stores them. When the preceding job ticket import carried core data,
	 * they are merged by key; otherwise they replace the stored list.
	 */
	public void ParseXMLEmployee(String xml) {
		try {
		
			BufferedReader br = new BufferedReader( new StringReader(xml));
		    InputSource is = new InputSource( br );
		    ParseXMLEmployee parser = new ParseXMLEmployee();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser sp = factory.newSAXParser();
			XMLReader reader = sp.getXMLReader();
			reader.setContentHandler(parser);
			reader.parse(is);
			
			ArrayList<Employee> employeeList = parser.listEmployees;
			
			if(Common.jobTicketContainsCoreData)
			{
				//getAlte Mengen
				String jsonToStr = null;
				// A missing file leaves jsonToStr null, and Gson returns null for null input. That
				// sends control to the branch below that saves only the parsed list.
				try {
					jsonToStr = Helper.ReadData("moser_zeiterfassung_employee", context);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				Type type = new TypeToken<ArrayList<Employee>>() {}.getType();
				ArrayList<Employee> currEmployeeList = new Gson().fromJson(jsonToStr, type);
				
				//FillNewValues
				if(currEmployeeList != null && currEmployeeList.size()>0)
				{
					// Adds each parsed employee whose key matches no stored key, so stored keys
					// [a, b] and parsed [b, c] give [a, b, c]. Stored entries are never
					// overwritten.
					for(int i=0;i<employeeList.size();i++)
					{
						boolean isDoublette = false;
						for(int k=0;k<currEmployeeList.size();k++)
						{
							if(currEmployeeList.get(k).key.equals(employeeList.get(i).key))
							{
								isDoublette = true;
							}
						}
						if(isDoublette == false)
							currEmployeeList.add(employeeList.get(i));
					}
				}
				
				if(currEmployeeList != null && currEmployeeList.size()>0)
				{
					String jsonEmployees = new Gson().toJson(currEmployeeList);
					Helper.UpdateData("moser_zeiterfassung_employee", jsonEmployees, context);
				}
				else
				{
					String jsonEmployees = new Gson().toJson(employeeList);
					Helper.UpdateData("moser_zeiterfassung_employee", jsonEmployees, context);
				}	
			}
			else
			{
				// Without core data the parsed list replaces the stored one, but an empty parse
				// leaves the stored list untouched.
				if(employeeList != null && employeeList.size()>0)
				{
					String jsonEmployees = new Gson().toJson(employeeList);
					Helper.UpdateData("moser_zeiterfassung_employee", jsonEmployees, context);
				}
			}
			
			// Cleared after every employee import, so the flag set by this run's job ticket step
			// cannot affect a later import.
			Common.jobTicketContainsCoreData = false;
			
			
			
			

		} catch (Exception e) {
		    	Log.e("Jobs", "Exception parse xml :"+e);
		}
		
		
		
	}
	
	/**
	 * Parses wage rates and replaces the stored list with only those whose rate string never
	 * appears on a non-mobile entry.
	 */
	public void ParseXMLWager(String xml) {
		try {
		
			BufferedReader br = new BufferedReader( new StringReader(xml));
		    InputSource is = new InputSource( br );
		    ParseXMLWagerate parser = new ParseXMLWagerate();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser sp = factory.newSAXParser();
			XMLReader reader = sp.getXMLReader();
			reader.setContentHandler(parser);
			reader.parse(is);
			
			ArrayList<Wagerate> wagerateList = parser.listWagerates;
			if(wagerateList != null && wagerateList.size()>0)
			{
				// Collects the rate strings of non-mobile entries. Removal goes by string, so a
				// mobile entry sharing such a string is dropped too.
				ArrayList<String> isNotMobileList = new ArrayList<String>();
				
				for(int iMobile = 0;iMobile<wagerateList.size();iMobile++)
				{
					if(!wagerateList.get(iMobile).ismobile)
						isNotMobileList.add(wagerateList.get(iMobile).wagerate);
				}
				
				// For example, entries (x, mobile) and (y, not mobile) give isNotMobileList [y]
				// and a saved list of [x].
				for(int remIsNotMobil = 0;remIsNotMobil<isNotMobileList.size();remIsNotMobil++)
				{
					String currWag = isNotMobileList.get(remIsNotMobil);
				
					for(int searchWage = 0;searchWage< wagerateList.size();searchWage++)
					{
						if(currWag.equals(wagerateList.get(searchWage).wagerate))
							wagerateList.remove(wagerateList.get(searchWage));
					}
				}
				
				
				
				
				// The result is written even when every entry was removed, which stores an empty
				// JSON array.
				String jsonWagerate = new Gson().toJson(wagerateList);
				Helper.UpdateData("moser_zeiterfassung_wagerate", jsonWagerate, context);
			}
			

		} catch (Exception e) {
		    	Log.e("Jobs", "Exception parse xml :"+e);
		}
		
		
		
	}
	

	
	
}
