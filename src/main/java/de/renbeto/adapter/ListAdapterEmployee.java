/*
 * Feeds a list view from a list of Employee objects, with one row per employee showing its name2
 * field. A row is inflated only when no view can be recycled, and getView caches its TextView in a
 * ViewHolder tag so that reused rows skip the lookup.
 */
package de.renbeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.renbeto.moserzeiterfassung.R;
import de.renbeto.objects.Employee;

import java.util.ArrayList;

public class ListAdapterEmployee extends BaseAdapter {
	private LayoutInflater l_Inflater;

	ArrayList<Employee> employeeOverview = new ArrayList<Employee>();

	public ListAdapterEmployee(Context context, ArrayList<Employee> employees) {
		// Keeps a reference to the caller's list, not a copy, so later edits show once the adapter
		// is notified; the field's initial empty list is dropped.
		employeeOverview = employees;
		l_Inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return employeeOverview.size();
	}

	public Object getItem(int position) {
		return employeeOverview.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an item's id shifts when entries before it are added
		// or removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = l_Inflater
					.inflate(R.layout.employee_list_view, null);
			holder = new ViewHolder();
			holder.employeeVal = (TextView) convertView
					.findViewById(R.id.tvEmployeeLabel);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Employee currentEmployee = employeeOverview.get(position);

		String employeeLabel = currentEmployee.name2;
		holder.employeeVal.setText(employeeLabel);
		return convertView;
	}

	static class ViewHolder {
		TextView employeeVal;
	}
}
