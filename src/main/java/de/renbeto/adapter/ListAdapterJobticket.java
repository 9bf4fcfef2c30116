/*
 * Feeds a list view from a list of JobTicket objects, and each row shows the voucher number and
 * the caption joined by " - ". A new row is inflated and its TextView is cached in a ViewHolder
 * tag; a recycled row takes the cached view instead.
 */
package de.renbeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.renbeto.moserzeiterfassung.R;
import de.renbeto.objects.JobTicket;

import java.util.ArrayList;

public class ListAdapterJobticket extends BaseAdapter {
	private LayoutInflater l_Inflater;

	ArrayList<JobTicket> jobTicket = new ArrayList<JobTicket>();

	public ListAdapterJobticket(Context context, ArrayList<JobTicket> jobTicket) {
		// Stores the caller's list by reference, so edits to it appear after the adapter is
		// notified.
		this.jobTicket = jobTicket;
		l_Inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return jobTicket.size();
	}

	public Object getItem(int position) {
		return jobTicket.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.jobticket_list_view,
					null);
			holder = new ViewHolder();
			holder.jobticket = (TextView) convertView
					.findViewById(R.id.tvJobTicket);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String currVouchernumber = jobTicket.get(position).vouchernumber;
		final String currCaption = jobTicket.get(position).caption;
		// For example, voucher "1024" with caption "Roof" gives "1024 - Roof"; a null field prints
		// as "null".
		holder.jobticket.setText(currVouchernumber + " - " + currCaption);
		return convertView;
	}

	static class ViewHolder {
		TextView jobticket;
	}
}
