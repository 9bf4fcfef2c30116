/*
 * Multi-select list of the stored employees. onCreate reads the "key" extra, a ", "-separated list
 * of preselected keys, loads the employees from JSON and marks the matching ones as checked. It
 * then shows them through ListAdapterEmployee, where tapping a row toggles checked. Pressing back
 * returns the checked employees' keys and name2 values as ", "-joined strings, which the caller
 * receives only if it started this activity for a result. ReadEmployees must run before
 * FillListView, because the adapter captures employeeList when it is built.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import de.renbeto.objects.Employee;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class SelectEmployee extends Activity {

    ListAdapterEmployee adapter;

    ListView listView;

    ArrayList<Employee> employeeList = new ArrayList<Employee>();

    /**
     * Preselected employee keys from the intent, for example "E1, E7".
     */
    String key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_emoployee);

        key = this.getIntent().getExtras().getString("key");

        ReadEmployees();

        listView = (ListView)findViewById(R.id.listView);

        FillListView();

    }

    public void FillListView() {
        adapter = new ListAdapterEmployee(this);
        listView.setAdapter(adapter);
    }

    public void ReadEmployees() {

        String jsonToStr = null;

        try {
            jsonToStr = Helper.ReadData("moser_zeiterfassung_employee", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Type type = new TypeToken<ArrayList<Employee>>() {}.getType();
        employeeList = new Gson().fromJson(jsonToStr, type);

        // Missing or empty data becomes an empty list, so the marking loop and the adapter never
        // meet null.
        if(employeeList == null || employeeList.size() <= 0) {
            employeeList = new ArrayList<Employee>();
        }

        // mark the employees whose keys were passed in as already selected
        String[] employeeArray = key.split(", ");

        for(int i = 0; i < employeeArray.length; i++) {

            String currKey = employeeArray[i];

            for(int j = 0; j < employeeList.size(); j++) {

                if(employeeList.get(j).key.equals(currKey)) {
                    employeeList.get(j).checked = true;
                }

            }

        }
    }

    @Override
    public void onBackPressed() {

        String employeeStr = "";
        String employeeNames = "";

        // Output follows the order of employeeList, not the order of selection. Example: if E1
        // (name2 "A") and E7 (name2 "B") are checked, employee becomes "E1, E7" and employeeNames
        // becomes "A, B". With nothing checked, both are "".
        for(int i = 0; i < employeeList.size(); i++) {

            if (employeeList.get(i).checked == true) {

                if (employeeStr.equals("")) {
                    employeeStr = employeeList.get(i).key;
                    employeeNames = employeeList.get(i).name2;
                }
                else {
                    employeeStr = String.format("%s, %s", employeeStr, employeeList.get(i).key);
                    employeeNames = String.format("%s, %s", employeeNames, employeeList.get(i).name2);
                }
            }
        }

        Intent data = new Intent();
        Bundle bundle = new Bundle();
        data.putExtra("employee", employeeStr);
        data.putExtra("employeeNames", employeeNames);

        // When this activity is embedded in a parent, the result is set on the parent, because the
        // parent is the one that reports results.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }

        // setResult has to come before super.onBackPressed, which finishes the activity; a result
        // set afterwards would not be delivered.
        super.onBackPressed();
    }


    public class ListAdapterEmployee extends BaseAdapter {

        /**
         * The adapter shares the activity's list instead of copying it, so toggling checked here
         * changes the objects that onBackPressed reads.
         */
        ArrayList<Employee> employeeOverview = employeeList;

        class ViewHolder {
            TextView employeeVal;
            ImageView imageViewCheck;
        }

        private LayoutInflater l_Inflater;

        public ListAdapterEmployee(Context context) {
            l_Inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return employeeOverview.size();
        }

        public Object getItem(int position) {
            return employeeOverview.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                convertView = l_Inflater.inflate(R.layout.select_employee_list_view, null);

                holder = new ViewHolder();
                holder.employeeVal = (TextView) convertView.findViewById(R.id.tvEmployeeLabel);
                holder.imageViewCheck = (ImageView) convertView.findViewById(R.id.imageView2);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Final so the click listener can reach it. The listener is set again on every bind,
            // so a recycled row toggles the employee it currently shows.
            final Employee currentEmployee = employeeOverview.get(position);

            final String employeeLabel = currentEmployee.name2;

            holder.employeeVal.setText(employeeLabel);

            // Visibility is set on every bind because recycled rows keep the check state of the
            // employee they showed before.
            if(currentEmployee.checked == true) {
                holder.imageViewCheck.setVisibility(View.VISIBLE);
            }
            else {
                holder.imageViewCheck.setVisibility(View.INVISIBLE);
            }

            // A final copy of holder, so the listener can change the check icon of this row.
            final ViewHolder holder1 = holder;

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(currentEmployee.checked == true) {
                        currentEmployee.checked = false;
                        holder1.imageViewCheck.setVisibility(View.INVISIBLE);
                    }
                    else {
                        currentEmployee.checked = true;
                        holder1.imageViewCheck.setVisibility(View.VISIBLE);
                    }
                }
            });

            return convertView;
        }

    }

}
