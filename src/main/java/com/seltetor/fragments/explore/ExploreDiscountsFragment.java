/*
 * Shows a list of discounts fetched from PageContentAPI. onCreateView applies the screen settings,
 * sets the title bar and builds a PagerListView with a DiscountAdapter, a header holding the title
 * and the empty-state text, and a logo footer. getData then starts the request and opens a
 * progress dialog, which the success callback closes after handing the list to updateUi.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.DiscountAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.ExploreBaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Discount;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.PagerListView;
import com.seltetor.widgets.dialogs.Progresser;

import java.util.List;

public class ExploreDiscountsFragment extends ExploreBaseFragment{
	
	public final static String Tag = "Explore Area-Discounts";
	
	private PagerListView list;
	private TextView noReservations;
	private TextView title;
	
	private DiscountAdapter adapter;
	/**
	 * Null until the request succeeds; updateUi skips the adapter while it is null.
	 */
	private List<Discount> discounts;

	private RelativeLayout mainLayout;
	private ScreenConfig screenConfig;
	private MainActivity mainActivity;
	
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
		screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "ExploreDiscountsFragment");
		mainActivity.setTitleBar(true, true, getResources().getString(R.string.discounts), SingleAppConfig.getInstance().getHotelName(), "ExploreDiscountsFragment", null);
		
		list = (PagerListView) v.findViewById(R.id.list);
		adapter = new DiscountAdapter(getActivity());
		
		View resHeader = inflater.inflate(R.layout.explore_discounts_header, null);
		noReservations = (TextView) resHeader.findViewById(R.id.no_reservations);
		noReservations.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		title = (TextView) resHeader.findViewById(R.id.header_title);
		title.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		View logo = inflater.inflate(R.layout.layout_bottom_logo, null);
		
		// Header and footer are added before setAdapter, so they appear around the adapter rows.
		list.addHeaderView(resHeader);
		list.addFooterView(logo);
		list.setAdapter(adapter);
		return v;
	}
	
	@Override
	protected void getData() {
		new PageContentAPI(getActivity()).discounts(new DefaultHttpCallback() {
			
			@Override
			public void onSuccess(ModelResult result) {
				// dataGetted is true only when a list came back; the progress dialog is closed
				// either way.
				discounts = (List<Discount>) result.getList();
				dataGetted = (discounts != null);
				updateUi();
				Progresser.close();
			}
		});
		// The progress dialog opens after the request is issued and is closed only from the
		// success callback.
		Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
	}
	
	@Override
	protected void updateUi() {
		// A null list leaves the adapter as it is; otherwise the items go to the adapter and the
		// list is told to redraw.
		if (discounts != null) {
			adapter.addItems(discounts);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public String getScreenName() {
		return Tag;
	}

}
