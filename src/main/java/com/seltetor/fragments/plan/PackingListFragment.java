/*
 * Shows the packing list kept by PackingItemManager in a drag-and-drop list, with a header holding
 * email and delete buttons and a footer holding an add-item row. onCreateView loads the manager's
 * data, builds and colours the views, and routes clicks to onClick, which dispatches to emailList,
 * deleteList or addItem. Each action opens a Prompt dialog first. Adding an item saves it to the
 * manager and the adapter, deleting clears both, and emailing sends the item names through
 * EmailApi behind a progress dialog. getData reloads the manager, and updateUi copies its items
 * into the adapter.
 */
package com.seltetor.fragments.plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.PackingListAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PlanBaseFragment;
import com.seltetor.listeners.AddItemListener;
import com.seltetor.listeners.SwipeToDeleteListener;
import com.seltetor.managers.PackingItemManager;
import com.seltetor.models.EmailContent;
import com.seltetor.models.EmailParameters;
import com.seltetor.models.PackingItem;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.EmailApi;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;
import com.seltetor.widgets.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.List;

public class PackingListFragment extends PlanBaseFragment implements View.OnClickListener {

	private RelativeLayout mainLayout;
	private MainActivity mainActivity;
	private PackingListAdapter adapter;
	private ScreenConfig screenConfig;

	private DragNDropListView list;
	private View emailList, deleteList;
	private TextView dragItems;

	public static final String Tag = "Plan-Packing List";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.f_plan_packing_list, null);

		// The fragment assumes its host is MainActivity, so this cast fails with any other
		// activity.
		mainActivity = (MainActivity) getActivity();
		mainLayout = mainActivity.getMainLayout();
		// The returned ScreenConfig is kept because its transparent-tiles flag decides below
		// whether the header buttons get reduced opacity.
		screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "PackingListFragment");
		mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PackingListFragment", null);

		// Manager data is loaded before any call that reads getPackingItems, so later reads see
		// the stored items.
		PackingItemManager.getManager().loadData(getActivity());
		list = (DragNDropListView) root.findViewById(R.id.list);
		adapter = new PackingListAdapter(getActivity());

		// The swipe listener gets the list itself so it can act on the row under the touch.
		list.setOnTouchListener(new SwipeToDeleteListener(list));

		View header = inflater.inflate(R.layout.plan_packing_list_header, null);

		emailList = header.findViewById(R.id.email_list);
		emailList.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		emailList.setOnClickListener(this);
		header.findViewById(R.id.view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("list_divider"));

		deleteList = header.findViewById(R.id.delete_list);
		deleteList.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		deleteList.setOnClickListener(this);

		// Opacity is applied after the background colours are set, because setAlpha acts on the
		// background drawable those calls produced.
		if (screenConfig.getHasTransparentTiles()) {
			int opacity = mainActivity.getTransparentTilesOpacity();
			emailList.getBackground().setAlpha(opacity);
			deleteList.getBackground().setAlpha(opacity);
		}
		
		View footer = inflater.inflate(R.layout.plan_packing_list_footer, null);
		ImageView addItemSign = (ImageView) footer.findViewById(R.id.image_view_1);
		addItemSign.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add"));
		TextView addItemText = (TextView) footer.findViewById(R.id.text_view_1);
		addItemText.setTextColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_add_color"));
		View addItem = footer.findViewById(R.id.add_item);

		View emailListConcierge = header.findViewById(R.id.email_list_concierge);
		emailListConcierge.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

		addItem.setOnClickListener(this);

		list.addHeaderView(header);
		list.addFooterView(footer);
		list.setDragNDropAdapter(adapter);

		dragItems = (TextView) header.findViewById(R.id.drag_items);
		dragItems.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		return root;
	}

	@Override
	public void onClick(View view) {
		// Clicks whose id matches none of the three cases are ignored.
		switch (view.getId()) {
		case R.id.delete_list:
			deleteList();
			break;
		case R.id.add_item:
			addItem();
			break;
		case R.id.email_list:
			emailList();
			break;
		}
	}

	/**
	 * Asks for an address and checks it in two steps, empty and then format. Either failure shows
	 * an error dialog and returns without sending a request.
	 */
	private void emailList() {
		Prompt.showEditTextDialog(getActivity(), getString(R.string.prompt_email), getString(R.string.email_hint), new AddItemListener() {

			@Override
			public void onAddItem(String title) {
				if (StringUtils.isEmpty(title)) {
					Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_require_email));
					return;
				}

				if (!Utils.validEmail(title)) {
					Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_invalid_email));
					return;
				}
				EmailApi api = new EmailApi(getActivity());
				DefaultHttpCallback callback = new DefaultHttpCallback() {

					// On success the progress dialog is closed. A null response takes the failed
					// branch with a null message.
					@Override
					public void onSuccess(ModelResult result) {
						Progresser.close();
						EmailApi.EmailResponse response = (EmailApi.EmailResponse) result.getObj();
						Progresser.close();
						if (response != null && response.isSuccess()) {
							Prompt.showDialog(getActivity(), getString(R.string.prompt_success), response.getMessage());
						} else {
							Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), response != null ? response.getMessage() : null);
						}
					}
				};

				// Builds one EmailContent per item from its pack name, with null as the second
				// argument. A null or empty list still sends a request, with no contents.
				List<PackingItem> packingItems = PackingItemManager.getManager().getPackingItems();
				List<EmailContent> emailContents = new ArrayList<EmailContent>();
				if (packingItems != null && !packingItems.isEmpty()) {
					for (PackingItem packingItem : packingItems) {
						emailContents.add(new EmailContent(packingItem.getPackName(), null));
					}
				}

				EmailParameters emailParameters = new EmailParameters();
				emailParameters.setEmailType("PackingList");
				emailParameters.setEmailAddress(title);
				emailParameters.setEmailContents(emailContents);
				api.sendEmail(emailParameters, callback);
				// The progress dialog opens right after the request is issued and is closed in
				// onSuccess.
				Progresser.show(getActivity(), getString(R.string.prompt_sending_email));
			}

		});
	}

	/**
	 * Only the confirm button's listener clears anything. The adapter is emptied first, and then
	 * the stored items are removed through the manager.
	 */
	private void deleteList() {
		Prompt.showOkCancelDialog(getActivity(), getString(R.string.prompt_delete_list), getString(R.string.prompt_delete_list_question), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.removeAll();
				PackingItemManager.getManager().removeAllItems(getActivity());
			}
		});
	}

	/**
	 * The entered name becomes a new PackingItem. It is saved through the manager, added to the
	 * adapter, and the list is redrawn before the keyboard is hidden.
	 */
	private void addItem() {
		Prompt.showEditTextDialog(getActivity(), getActivity().getString(R.string.add_item), new AddItemListener() {
			@Override
			public void onAddItem(String itemName) {
				PackingItem packingItem = new PackingItem(false, itemName);
				PackingItemManager.getManager().saveListingItem(getActivity(), packingItem);
				adapter.addItem(packingItem);
				adapter.notifyDataSetChanged();
				Utils.hideSoftInput(getActivity());
			}
		});
	}

	/**
	 * Replaces the title set in onCreateView, using the packing-list title and the hotel name as
	 * the second text.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).setTitleBar(true, true, getString(R.string.title_packing_list), SingleAppConfig.getInstance().getHotelName(), "PackingListFragment", null);
	}

	@Override
	protected void getData() {
		PackingItemManager.getManager().loadData(getActivity());
		dataGetted = PackingItemManager.getManager().getPackingItems() != null;
		updateUi();
	}

	@Override
	protected void updateUi() {
		List<PackingItem> filterdItems = PackingItemManager.getManager().getPackingItems();
		if (filterdItems != null) {
			adapter.addItems(filterdItems);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Joins item names with commas. For example, "Socks" and "Hat" build "Socks,Hat,", and the
	 * substring drops the final comma to give "Socks,Hat". A null or empty list returns
	 * StringUtils.EMPTY.
	 */
	private String getEmailListString() {
		List<PackingItem> packingItems = PackingItemManager.getManager().getPackingItems();
		String emailList = StringUtils.EMPTY;
		if (packingItems != null && !packingItems.isEmpty()) {
			for (PackingItem packingItem : packingItems) {
				emailList = emailList + packingItem.getPackName() + ",";
			}
			return emailList.substring(0, emailList.length() - 1);
		}
		return emailList;
	}

	@Override
	public String getScreenName() {
		// Returns the same Tag that PlanFragment passes when it starts this fragment.
		return PackingListFragment.Tag;
	}
}
