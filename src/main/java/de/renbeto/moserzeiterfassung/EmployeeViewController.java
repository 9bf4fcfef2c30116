/*
 * Lists the employees stored as JSON under "moser_zeiterfassung_employee" and lets the user add,
 * edit or remove them. ReadEmployee parses the stored text with Gson into employeeList, and
 * FillListView builds the adapter and both row listeners over it. onCreate and onRestart both run
 * ReadEmployee before FillListView. A tap or the new-employee button opens
 * EmployeeEditViewController, and a confirmed long press removes an entry and writes the whole
 * remaining list back through Helper.UpdateData.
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

import de.renbeto.adapter.ListAdapterEmployee;
import de.renbeto.common.Helper;
import de.renbeto.objects.Employee;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Tap edits an employee; long press asks first, then deletes it and rewrites the whole stored list.
 */
public class EmployeeViewController extends Activity{

    ListView listView;
    /**
     * ReadEmployee replaces this list on every read, and it becomes null when nothing could be
     * read, because Gson returns null for null input.
     */
    ArrayList<Employee> employeeList = new ArrayList<>();
    ListAdapterEmployee adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_view);

        ReadEmployee();
        listView = (ListView)findViewById(R.id.listView);
        // With no employees, FillListView is skipped, so the list gets no adapter and no click
        // listeners.
        if(employeeList != null && employeeList.size() > 0)
        {
            FillListView();
        }
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        // Re-read on return, since the edit screen may have changed the stored list.
        ReadEmployee();
        if(employeeList != null && employeeList.size() > 0)
        {
            FillListView();
        }
    }

    public void FillListView(){
        // Runs again after each re-read, replacing the adapter and both listeners with ones built
        // over the new employeeList.
        adapter = new ListAdapterEmployee(this, employeeList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the index into employeeList and is also
                // sent on as "position".
                Employee currEmployee = employeeList.get(position);
                Intent intent = new Intent(EmployeeViewController.this, EmployeeEditViewController.class);
                intent.putExtra("name", currEmployee.name2);
                intent.putExtra("group", currEmployee.group);
                intent.putExtra("key", currEmployee.key);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            // position is final so that the dialog's OK handler, which runs after this method has
            // returned, can still use it.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        EmployeeViewController.this).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The entry is removed in memory first, and a failed write is only
                                // printed. Then the whole remaining list is serialized, so with
                                // three employees, confirming on row 1 writes a JSON array of two.
                                employeeList.remove(position);
                                adapter.notifyDataSetChanged();

                                String root = new Gson().toJson(employeeList);
                                try {
                                    Helper.UpdateData("moser_zeiterfassung_employee", root, EmployeeViewController.this);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton("Abbrechen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alert.setTitle("Mitarbeiter entfernen");
                alert.setMessage("M\u00f6chten Sie \"" + employeeList.get(position).name2 + "\" aus der Liste entfernen?");
                alert.create();
                alert.show();

                // Returning true marks the long press as handled, so the item click that opens the
                // edit screen does not follow.
                return true;
            }
        });
    }

    public void onClickNewEmployee(View v){
        // No extras are put here, unlike on a row tap, so the edit screen opens without name,
        // group, key or position.
        Intent intent = new Intent(this, EmployeeEditViewController.class);
        this.startActivity(intent);
    }

    public void ReadEmployee(){
        // jsonToStr stays null when ReadData throws. Gson then yields null, which is why callers
        // check employeeList for null.
        String jsonToStr = null;
        try {
            jsonToStr = Helper.ReadData("moser_zeiterfassung_employee", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The TypeToken subclass keeps the element type Employee, which erasure would drop from a
        // plain ArrayList class.
        Type type = new TypeToken<ArrayList<Employee>>() {}.getType();
        employeeList = new Gson().fromJson(jsonToStr, type);
    }
}
