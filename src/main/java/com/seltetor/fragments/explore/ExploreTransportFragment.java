package com.seltetor.fragments.explore;

import android.view.View;

import com.seltetor.R;
import com.seltetor.models.ListingItem;

public class ExploreTransportFragment extends ExploreLocalInfoFragment implements View.OnClickListener {

	public final static String Tag = "Explore Area-Transport";

	@Override
	protected String getType() {
		return ListingItem.LISTING_TYPE_TRANSPORTATION;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.divider_transportations);
	}

	@Override
	public String getScreenName() {
		return Tag;
	}

}
