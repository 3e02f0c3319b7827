/*
 * Lists the selectable values of one accommodation filter. Tapping a value wraps it with the
 * adapter's filterType in an AccommodationFilterEntry, delivers that entry to the listener and
 * pops the activity's back stack. setListener must be called before any row is tapped, because the
 * click calls the listener without a null check. The context must be a MainActivity, because the
 * click casts it to one.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.listeners.FragmentResultListener;
import com.seltetor.models.AccommodationFilterEntry;
import com.seltetor.models.AccommodationFilterValue;

public class SelectAdapter extends ListViewAdapter<AccommodationFilterValue> {
	private FragmentResultListener listener;
	private String filterType;

	public SelectAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView contentField;
		// Recycled rows keep their text field in the view tag, so only new rows are inflated and
		// coloured.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.property_select_item, null);
			contentField = convertView.findViewById(R.id.item_content);
			contentField.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodation_filter_selectable_item"));
			convertView.setTag(contentField);
		}
		else {
			contentField = (TextView) convertView.getTag();
		}
		final AccommodationFilterValue filter = items.get(position);
		contentField.setText(filter.getName());
		// The click listener is set again on every bind, so a recycled row always acts on the
		// value now at this position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccommodationFilterEntry filterEntry = new AccommodationFilterEntry(filterType, filter);
				listener.onResult(filterEntry);
				((MainActivity) context).popBackStack();
			}
		});
		return convertView;
	}

	public FragmentResultListener getListener() {
		return listener;
	}

	public void setListener(FragmentResultListener listener) {
		this.listener = listener;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}
}
