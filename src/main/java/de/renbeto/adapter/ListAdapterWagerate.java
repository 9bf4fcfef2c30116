/*
 * Feeds a list view from a list of Wagerate objects, with one row per rate showing its wagerate
 * string in the wagerate_list_view_images layout. A new row is inflated and its TextView is cached
 * in a ViewHolder tag; a recycled row reuses that cached view.
 */
package de.renbeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.renbeto.moserzeiterfassung.R;
import de.renbeto.objects.Wagerate;

import java.util.ArrayList;

public class ListAdapterWagerate extends BaseAdapter {
	private LayoutInflater l_Inflater;

	ArrayList<Wagerate> wagerates = new ArrayList<Wagerate>();

	public ListAdapterWagerate(Context context, ArrayList<Wagerate> wagerates) {
		this.wagerates = wagerates;
		l_Inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return wagerates.size();
	}

	public Object getItem(int position) {
		return wagerates.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// convertView is null only when no row is available to recycle, so inflation and
		// findViewById run just for new rows.
		if (convertView == null) {
			convertView = l_Inflater.inflate(
					R.layout.wagerate_list_view_images, null);
			holder = new ViewHolder();
			holder.wagerate = (TextView) convertView
					.findViewById(R.id.tvWagerate);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String currGroups = wagerates.get(position).wagerate;
		holder.wagerate.setText(currGroups);
		return convertView;
	}

	static class ViewHolder {
		TextView wagerate;
	}
}
