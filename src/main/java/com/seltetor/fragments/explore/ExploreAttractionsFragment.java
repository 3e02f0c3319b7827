/*
 * Attractions screen: it supplies the type string Attractions, the attractions title and its
 * screen name, and leaves the rest to its parent class.
 */
package com.seltetor.fragments.explore;

import android.view.View;

import com.seltetor.R;

public class ExploreAttractionsFragment extends ExploreLocalInfoFragment implements View.OnClickListener {

	public final static String Tag = "Explore Area-Attractions";
	
	@Override
	protected String getType() {
		return "Attractions";
	}
	
	@Override
	protected String getTitle() {
		return getString(R.string.title_attractions);
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
	
}
