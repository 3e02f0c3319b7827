/*
 * Shows a list of events fetched from PageContentAPI, built the same way as the discounts screen.
 * It reuses the discounts layout and header, retitles the header with the events string, and adds
 * a logo footer and an EventAdapter. getData starts the request and shows a progress dialog; the
 * success callback stores the list, fills the adapter through updateUi and closes the dialog.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.EventAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Event;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.PagerListView;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.List;

public class ExploreEventsFragment extends ExploreBaseFragment {

public final static String Tag = "Explore Area-Events";
	
	private PagerListView list;
	private EventAdapter adapter;

	private List<Event> events;

	private MainActivity mainActivity;
	private RelativeLayout mainLayout;
	private ScreenConfig screenConfig;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_explore_discounts, null);
		mainActivity = (MainActivity) getActivity();
		mainLayout = mainActivity.getMainLayout();
		screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "ExploreEventsFragment");
		mainActivity.setTitleBar(true, true, getResources().getString(R.string.events), SingleAppConfig.getInstance().getHotelName(), "ExploreEventsFragment", null);
		
		list = (PagerListView) v.findViewById(R.id.list);
		adapter = new EventAdapter(getActivity());
		
		View resHeader = inflater.inflate(R.layout.explore_discounts_header, null);
		TextView title = (TextView) resHeader.findViewById(R.id.header_title);
		title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		TextView noReservations = (TextView) resHeader.findViewById(R.id.no_reservations);
		noReservations.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		// The shared header gets the events title here; the empty-state text only has its color
		// set.
		title.setText(getString(R.string.events));
		View logo = inflater.inflate(R.layout.layout_bottom_logo, null);
		
		list.addHeaderView(resHeader);
		list.addFooterView(logo);
		list.setAdapter(adapter);
		return v;
	}

	@Override
	protected void getData() {
		new PageContentAPI(getActivity()).events(new DefaultHttpCallback() {

			@Override
			public void onSuccess(ModelResult result) {
				events = (List<Event>) result.getList();
				// dataGetted is true only when a list came back; the progress dialog is closed
				// either way.
				dataGetted = (events != null);
				updateUi();
				Progresser.close();
			}
		});
		// The dialog opens after the request is issued and is closed only from the success
		// callback.
		Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
	}
	
	@Override
	protected void updateUi() {
		// A null list leaves the adapter unchanged; otherwise the events go to the adapter and the
		// list redraws.
		if (events != null) {
			adapter.addItems(events);
			adapter.notifyDataSetChanged();	
		}
	}

	@Override
	public String getScreenName() {
		return Tag;
	}

}
