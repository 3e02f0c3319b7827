/*
 * Dining screen: it supplies the type string Dining, the dining title and its screen name, and
 * leaves the rest to its parent class.
 */
package com.seltetor.fragments.explore;

import android.view.View;

import com.seltetor.R;

public class ExploreDiningFragment extends ExploreLocalInfoFragment implements View.OnClickListener {

	public final static String Tag = "Explore Area-Dining";
	
	@Override
	protected String getType() {
		return "Dining";
	}
	
	@Override
	protected String getTitle() {
		return getString(R.string.title_dining);
	}
	
	@Override
	public String getScreenName() {
		return Tag;
	}

}
