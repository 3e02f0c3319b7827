package com.seltetor.fragments.explore;

import android.view.View;

import com.seltetor.R;
import com.seltetor.models.ListingItem;

public class ExploreShoppingFragment extends ExploreLocalInfoFragment implements View.OnClickListener {

	public final static String Tag = "Explore Area-Shopping";

	@Override
	protected String getType() {
		return ListingItem.LISTING_TYPE_SHOPPING;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.divider_shoppings);
	}

	@Override
	public String getScreenName() {
		return Tag;
	}

}
