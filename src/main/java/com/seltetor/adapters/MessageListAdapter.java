/*
 * Renders message rows with read shading, relative timestamps, an optional link button and image,
 * and handles deleting a message. Each getView call builds a row from the Message at that position
 * and styles it with SingleAppConfig colours. The remove button calls onItemRemove, which drops
 * the message from the adapter list, from the MessageManager store and from the server through
 * NotificationAPI. It then reports the remaining count to the registered OnMessageDeleteListener.
 * The server delete shows a Progresser dialog, and both the success and the failure callback close
 * it.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.Message;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.NotificationAPI;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.ocpsoft.prettytime.PrettyTime;

public class MessageListAdapter extends ListViewAdapter<Message> implements
		View.OnClickListener {

	/**
	 * Optional, because onItemRemove checks it for null before notifying.
	 */
	private OnMessageDeleteListener onMessageDeleteListener;

	public MessageListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final Message msg = items.get(position);
		View convertView = LayoutInflater.from(context).inflate(
				R.layout.message_item, null);
		convertView.setTag(position);

		LinearLayout background = (LinearLayout) convertView
				.findViewById(R.id.message_item_linear_layout);
		background.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
		// Read messages replace the configured background with a fixed grey, so unread ones keep
		// the theme colour.
		if (msg.getIsRead()) {
			background.setBackgroundColor(Color.parseColor("#CDCDCD"));
		}
		TextView messageContent = (TextView) convertView
				.findViewById(R.id.message_content);
		messageContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		TextView messageTitle = (TextView) convertView
				.findViewById(R.id.message_title);
		messageTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content_heading"));

		TextView messageRemove = (TextView) convertView
				.findViewById(R.id.click_remove);
		messageRemove.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("button_delete"));
		// The 200 width is in pixels, because LinearLayout.LayoutParams takes raw pixel sizes.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200,
				ViewGroup.LayoutParams.MATCH_PARENT);
		messageRemove.setLayoutParams(params);
		messageRemove.setTag(false);
		messageRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the position captured when this row was built; after a removal,
				// notifyDataSetChanged makes the list rebuild its rows with updated positions.
				onItemRemove(position);
			}
		});
		final TextView goToMessageLink = (TextView) convertView
				.findViewById(R.id.click_more);
		goToMessageLink.setBackgroundColor(Color.parseColor("#FDB92C"));
		LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
				200, ViewGroup.LayoutParams.MATCH_PARENT);
		goToMessageLink.setLayoutParams(linkParams);
		goToMessageLink.setTag(false);
		goToMessageLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goToMessageCenterLink(msg);
			}
		});

		TextView timeText = (TextView) convertView
				.findViewById(R.id.message_time);
		timeText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		messageTitle.setText(msg.getTitle());
		messageContent.setText(msg.getContent());

		// Rows with a null or empty link hide the link button but keep its space, because an
		// INVISIBLE view still takes part in layout.
		if (msg.getLink() == null || msg.getLink().length() == 0) {
			goToMessageLink.setVisibility(View.INVISIBLE);
		}

		PrettyTime p = new PrettyTime();
		// d starts as the current time, so if parsing addedOn throws, the empty catch leaves it
		// unchanged and the row reads as the present moment.
		Date d = new Date();
		try {
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// The stored timestamp is read as US Eastern wall-clock time, so a value stamped one
			// hour before the current Eastern time prints as about an hour ago whatever the device
			// time zone.
			format.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
			d = format.parse(msg.getAddedOn());
		} catch (Exception e) {
		}

		String timeAgo = p.format(d);

		timeText.setText(timeAgo);

		if ((msg.getImageUrl() != null) && msg.getImageUrl().length() > 0) {
			// Only values starting with "http" are loaded, which includes https; any other
			// non-empty value leaves the image view as the layout defines it.
			if (msg.getImageUrl().startsWith("http")) {
				ImageView imageView = (ImageView) convertView.findViewById(R.id.message_image_view);
				ImageUtils.LoadImageFromUrl(MainActivity.mainActivityInstance,
						imageView, msg.getImageUrl());
			}
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * The row disappears locally first, then the MessageManager copy is removed, then the server
	 * delete starts; the listener gets items.size() after the removal, so 5 messages become 4.
	 */
	private void onItemRemove(int position) {
		Message msg = getItem(position);
		removeItem(msg);
		notifyDataSetChanged();
		MessageManager.getManager().removeItem(context, msg);
		deleteMessage(msg.getMessageGuid());
		if (onMessageDeleteListener != null) {
			onMessageDeleteListener.onMessageDelete(msg, items.size());
		}
	}

	/**
	 * Shows a progress dialog until the server answers. Success refreshes toolbar items with true
	 * when a tab menu exists; failure only closes the dialog and leaves the local removal in
	 * place.
	 */
	private void deleteMessage(UUID messageId) {
		Progresser.show(context, "");
		new NotificationAPI(context).deleteNotification(messageId,
				new DefaultHttpCallback() {

					@Override
					public void onSuccess(ModelResult result) {
						if (MainActivity.mainActivityInstance.getTabMenu() != null) {
							MainActivity.mainActivityInstance.getTabMenu().getToolbarItems(MainActivity.mainActivityInstance, true);
						}
						Progresser.close();
					}

					@Override
					public void onFailure(int errorCode, String error) {
						Progresser.close();
					}
				});
	}

	public OnMessageDeleteListener getOnMessageDeleteListener() {
		return onMessageDeleteListener;
	}

	public void setOnMessageDeleteListener(
			OnMessageDeleteListener onMessageDeleteListener) {
		this.onMessageDeleteListener = onMessageDeleteListener;
	}

	public interface OnMessageDeleteListener {
		public void onMessageDelete(Message message, int unireadCount);
	}

}
