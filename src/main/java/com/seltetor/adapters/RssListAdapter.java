/*
 * Renders RSS feed items as list rows with an HTML-formatted title and description, building on
 * the shared ListViewAdapter's items and context. Constructing the adapter also asks
 * ItineraryListManager to load its data with the activity. getView always calls getConvertView
 * with reuse turned off, so every row is inflated anew. getConvertView can also be called directly
 * with reuse on; in that case a convertView previously tagged with its RssListViewHolder is filled
 * in place.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.RssFeedItem;

import java.util.List;

public class RssListAdapter extends ListViewAdapter<RssFeedItem> {

	public RssListAdapter(MainActivity context) {
		super(context);
		ItineraryListManager.getManager().loadData(context);
	}

	@Override
	public void addItem(RssFeedItem item) {
		super.addItem(item);
	}

	@Override
	public void addItems(List<RssFeedItem> items) {
		// A null list adds nothing; each item goes through addItem, so any per-item override
		// applies.
		if (items != null) {
			for (RssFeedItem item : items) {
				addItem(item);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RssFeedItem entry = items.get(position);
		return getConvertView(context, entry, convertView, parent, false);
	}

	public View getConvertView(Context context, RssFeedItem item, View convertView, ViewGroup parent, boolean reuseConvertView) {
		View deviationListItem = null;

		RssListViewHolder holder = null;
		// Reuse needs both a non-null view and the flag, and relies on the holder tag set below
		// when the row was first built.
		if (convertView != null && reuseConvertView) {
			holder = (RssListViewHolder) convertView.getTag();
		}
		else {
			deviationListItem = LayoutInflater.from(context).inflate(R.layout.rss_list_item, null);
			holder = new RssListViewHolder();
			holder.Title = (TextView) deviationListItem.findViewById(R.id.rss_item_title);
			holder.Title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content_heading"));
			holder.Description = (TextView) deviationListItem.findViewById(R.id.rss_item_body);
			holder.Description.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
			holder.View1 = (View) deviationListItem.findViewById(R.id.view_1);
			holder.View1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));
			deviationListItem.setTag(holder);
			convertView = deviationListItem;
		}

		holder.Title.setText(Html.fromHtml(item.getTitle()));
		holder.Description.setText(Html.fromHtml(item.getDescription()));

		return convertView;
	}


	/**
	 * Caches a row's views so a reused row skips the findViewById lookups; View1 is the divider,
	 * coloured when the row is inflated.
	 */
	public static class RssListViewHolder {
		public TextView Title;
		public TextView Description;
		public View View1;
	}

}
