/*
 * Shows packing items as rows the user can tick off, delete and reorder by dragging. Each row's
 * toggle flips the PackingItem's finished flag and swaps its icon and background drawables. Delete
 * and drop change the adapter list first and then PackingItemManager, so the stored order and
 * contents follow the screen. Drag positions count one header row, and onItemDrop subtracts it
 * before touching the list.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.managers.PackingItemManager;
import com.seltetor.models.PackingItem;
import com.seltetor.widgets.dragndroplist.DragNDropAdapter;
import com.seltetor.widgets.dragndroplist.DragNDropListView;

public class PackingListAdapter extends ListViewAdapter<PackingItem> implements
		DragNDropAdapter {

	public PackingListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return getConvertView(context, items.get(position), position, view,
				parent);
	}

	public View getConvertView(final Context context, final PackingItem model,
			final int position, View view, ViewGroup parent) {
		final View convertView = LayoutInflater.from(context).inflate(
				R.layout.plan_itinerary_item, null);
		TextView name = (TextView) convertView.findViewById(R.id.packing_item);
		name.setText(model.getPackName());

		final ImageButton markPacking = (ImageButton) convertView
				.findViewById(R.id.packing_icon);

		final RelativeLayout messageContent = (RelativeLayout) convertView
				.findViewById(R.id.message_content);
		markPacking.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_unfinished_color"));
		messageContent.setBackgroundColor(SingleAppConfig.getInstance()
				.colorForKey("common_block_background"));

		TextView messageRemove = (TextView) convertView
				.findViewById(R.id.click_remove);
		messageRemove.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100,
				ViewGroup.LayoutParams.MATCH_PARENT);
		messageRemove.setLayoutParams(params);
		messageRemove.setTag(false);
		messageRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hidden at once, so the row vanishes before the list is rebuilt.
				convertView.setVisibility(View.GONE);
				onItemRemove(position);
			}
		});

		// The tag holds the inverse of the finished flag, so the performClick below lands in the
		// branch that matches the model. An unfinished item (tag true) takes the first branch and
		// stays unfinished; a finished one (tag false) takes the second and stays finished.
		// Afterwards the tag equals isFinished, and each user tap toggles it.
		markPacking.setTag(!model.isFinished());
		markPacking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Boolean) markPacking.getTag()) {
					markPacking.setImageResource(R.drawable.icon_unfinished);
					Drawable background = ContextCompat.getDrawable(context, R.drawable.itin_icon_background_unfinished);
					markPacking.setBackground(background);
					Drawable messageRow = ContextCompat.getDrawable(context, R.drawable.itin_item_background_unfinished);
					messageContent.setBackground(messageRow);
					model.setFinished(false);
					markPacking.setTag(false);
					markPacking.setContentDescription("Unfinished Packing Item Icon: " + model.getPackName());
				} else {
					markPacking.setImageResource(R.drawable.icon_finished);
					Drawable d = ContextCompat.getDrawable(context, R.drawable.itin_icon_background_finished);
					markPacking.setBackground(d);
					Drawable drawable = ContextCompat.getDrawable(context, R.drawable.itin_item_background_finished);
					messageContent.setBackground(drawable);
					model.setFinished(true);
					markPacking.setTag(true);
					markPacking.setContentDescription("Finished Packing Item Icon: " + model.getPackName());
				}
			}
		});
		// Draws the initial state through the click handler; setFinished is called with the value
		// the model already holds.
		markPacking.performClick();

		return convertView;
	}

	@Override
	public void onItemDrag(DragNDropListView parent, View view, int position,
			long id) {
	}

	@Override
	public void onItemDrop(DragNDropListView parent, View view, int startPosition,
			int endPosition, long id) {
		// Position 0 is the header, so drags that start or end there are ignored. For example,
		// start 3 and end 1 give indexes 2 and 0, which moves the third item to the front.
		if (startPosition > 0 && endPosition > 0) {
			int start = startPosition - 1;// cover the header view
			PackingItem item = getItem(start);
			removeItem(item);
			int end = endPosition - 1;//cover the header view
			insertItem(item, end);
			notifyDataSetChanged();
			// Keeps the manager's stored order in step with the adapter's order after the move.
			PackingItemManager.getManager().switchPosition(start, end);
		}
	}

	/**
	 * Removes the item from the adapter and refreshes the list before deleting it through
	 * PackingItemManager.
	 */
	public void onItemRemove(int position) {
		PackingItem pack = getItem(position);
		removeItem(pack);
		notifyDataSetChanged();
		PackingItemManager.getManager().removeItem(context, pack);
	}

	@Override
	public int getDragHandler() {
		return R.id.drag_handle;
	}
}
