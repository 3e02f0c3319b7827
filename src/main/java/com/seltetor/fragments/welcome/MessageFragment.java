/*
 * Shows the messages held by MessageManager in a list with swipe-to-delete touch handling, plus a
 * mark-all-as-read checkbox. Clicking the checkbox sets every unread message to read in place and
 * sends only those changed messages to NotificationAPI. A progress indicator is shown during the
 * request. On success the tab menu's toolbar items are refreshed and the list is redrawn. On
 * failure only the indicator is closed.
 */
package com.seltetor.fragments.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.seltetor.R;
import com.seltetor.adapters.MessageListAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.listeners.SwipeToDeleteListener;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.Message;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.NotificationAPI;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.ArrayList;
import java.util.List;

/**
 * @description The fragment shows the message list
 */
public class MessageFragment extends WelcomeBaseFragment {

	/**
	 * Screen name returned by getScreenName.
	 */
	public static final String Tag = "Message";
	private MessageListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.widget_message_list, null);
		LinearLayout holder = (LinearLayout) view.findViewById(R.id.message_list_holder);
		holder.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
		// The adapter is filled once, at view creation, from the manager's current message list.
		adapter = new MessageListAdapter(getActivity());
		adapter.addItems(MessageManager.getManager().getMessages());
		
		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(adapter);
		// Swipe gestures on rows are handled by attaching this listener as the list's touch
		// listener.
		SwipeToDeleteListener touchListener = new SwipeToDeleteListener(list);
		list.setOnTouchListener(touchListener);
		
		final CheckBox markAllCheckBox = (CheckBox) view.findViewById(R.id.mark_all_as_read);
		markAllCheckBox.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		markAllCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Example: for messages [read, unread, unread], the two unread ones are set to
				// read and sent together; if none are unread, the list stays empty and no request
				// or progress dialog follows.
				List<Message> modifiedMsgs = new ArrayList<Message>();
				for (int i = 0; i < MessageManager.getManager().getMessages().size(); i++) {
					// Reads the manager's list by index on each pass, casting each element to
					// Message.
					Message msg = (Message) MessageManager.getManager().getMessages().get(i);
					if (!msg.getIsRead()) {
						msg.setIsRead(true);
						modifiedMsgs.add(msg);
					}
				}
				
				if (!modifiedMsgs.isEmpty()) {
					// The progress indicator has empty text and is closed in both callbacks.
					Progresser.show(getActivity(), "");
					NotificationAPI api = new NotificationAPI(getActivity());
					api.updateNotificationCollection(modifiedMsgs, new DefaultHttpCallback() {
						@Override
						public void onSuccess(ModelResult model) {
							// Toolbar items are reloaded only when the main activity has a tab
							// menu.
							if(MainActivity.mainActivityInstance.getTabMenu() != null)
							{
								MainActivity.mainActivityInstance.getTabMenu().getToolbarItems(MainActivity.mainActivityInstance, true);
							}
							// Redraws the rows so their read state shows after the server accepts
							// the update.
							adapter.notifyDataSetChanged();
							Progresser.close();
						}
						
						@Override
						public void onFailure(int statusCode, String errorDescription) {
							Progresser.close();
						}
					});
				}
			}
		});
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setTitleBar(true, true,
				getString(R.string.title_message), SingleAppConfig.getInstance().getHotelName(),
				"MessageFragment", null);
	}

	/**
	 * Nothing to load here; the list comes from MessageManager in onCreateView.
	 */
	@Override
	public void getData() {

	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Replaces the adapter field only; the ListView keeps the adapter set in onCreateView.
	 */
	public void setAdapter(MessageListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	protected void updateUi() {
		// do nothing

	}

	@Override
	public String getScreenName() {
		return Tag;
	}

}
