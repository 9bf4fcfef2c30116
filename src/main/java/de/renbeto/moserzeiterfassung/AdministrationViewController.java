/*
 * Administration menu screen: each click handler opens the settings, wage rate, employee or job
 * ticket screen with an explicit intent.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AdministrationViewController extends Activity{
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.administration);
    }

	/**
	 * Each handler takes the clicked View, the signature Android requires for handlers named in a
	 * layout's onClick attribute.
	 */
	public void onClickSettings(View view) 
	{ 
		Intent intent = new Intent(this,SettingsViewController.class);
		startActivity(intent);
	}
	
	public void onClickWagerate(View view) 
	{ 
		Intent intent = new Intent(this,WagerateViewController.class);
		startActivity(intent);
	}
	
	public void onClickEmployee(View view) 
	{ 
		Intent intent = new Intent(this,EmployeeViewController.class);
		startActivity(intent);
	}
	
	public void onClickJobTicket(View view) 
	{ 
		Intent intent = new Intent(this,JobTicketViewController.class);
		startActivity(intent);
	}
}
