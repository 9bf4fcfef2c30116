/*
 * Lets the user add or edit one employee, and saves the whole employee list when the screen is
 * left with Back. onCreate loads the stored list and prefills the fields from intent extras.
 * onBackPressed writes the fields either into the entry at the "position" extra or into a newly
 * appended entry, then rewrites the stored JSON.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.renbeto.common.Helper;
import de.renbeto.objects.Employee;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class EmployeeEditViewController extends Activity{
	
	
	ArrayList<Employee> employeeList = new ArrayList<Employee>();
	
	EditText etName;
	EditText etGroup;
	EditText etKey;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_edit_view);
        
        String jsonToStr = null;
		try {
			jsonToStr = Helper.ReadData("moser_zeiterfassung_employee", this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Type type = new TypeToken<ArrayList<Employee>>() {}.getType();
		// A missing file leaves jsonToStr null and Gson then yields null, so the check below falls
		// back to an empty list.
		employeeList = new Gson().fromJson(jsonToStr, type);
		
		if(employeeList == null || employeeList.size() <= 0 )
			employeeList = new ArrayList<Employee>();
		
        etName = (EditText)findViewById(R.id.etName);
        etGroup = (EditText)findViewById(R.id.etGroup);
        etKey = (EditText)findViewById(R.id.etKey);
        
        // Prefilling depends only on the "name" extra, while choosing edit over add in
        // onBackPressed depends only on the "position" extra.
        if(getIntent().hasExtra("name"))
        {
        	etName.setText(getIntent().getExtras().getString("name"));
        	etGroup.setText(getIntent().getExtras().getString("group"));
        	etKey.setText(getIntent().getExtras().getString("key"));
        }
        
    }

	@Override
    public void onBackPressed() 
    { 
		super.onBackPressed();
		// A blank key falls back to the lower-cased name, so the name "ABC" gives the key "abc".
		String key = "";
		if(etKey.getText().toString().equals(""))
			key = etName.getText().toString().toLowerCase();
		else
			key = etKey.getText().toString();
		
		// An empty name saves nothing, so leaving a blank form discards it.
		if(!etName.getText().toString().equals(""))
		{
			if(getIntent().hasExtra("position"))
			{
				// The position is an index into the list loaded in onCreate; the name itself is
				// stored in name2.
				employeeList.get(getIntent().getExtras().getInt("position")).name2 = etName.getText().toString();
				employeeList.get(getIntent().getExtras().getInt("position")).group = etGroup.getText().toString();
				employeeList.get(getIntent().getExtras().getInt("position")).key = key;
				String jsonEmployees = new Gson().toJson(employeeList);
				try {
					Helper.UpdateData("moser_zeiterfassung_employee", jsonEmployees, EmployeeEditViewController.this);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Employee newEmployee = new Employee();
				newEmployee.name2 = etName.getText().toString();
				newEmployee.group = etGroup.getText().toString();
				newEmployee.key = key;
				employeeList.add(newEmployee);
				String jsonEmployees = new Gson().toJson(employeeList);
				try {
					Helper.UpdateData("moser_zeiterfassung_employee", jsonEmployees, EmployeeEditViewController.this);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
	}
}
