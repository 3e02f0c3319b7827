/*
 * Lets the user search the property list. Properties are fetched once with category 0, and each
 * query change or submit hands the stored list plus the current text to the list adapter, then
 * refreshes it. A near-me button opens the near-me fragment through the hosting MainActivity.
 */
package com.seltetor.fragments.multi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.seltetor.R;
import com.seltetor.adapters.multi.HotelSearchAdapter;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.Property;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;

import java.util.List;

public class MultiHotelSearchFragment extends BaseFragment {

    public static final String Tag = "Multi Hotel Search";
    protected Activity mActivity;

    private SearchView searchbar;
    private LinearLayout nearMeButton;
    private ListView list;
    private HotelSearchAdapter adapter;
    List<Property> properties;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.multi_hotel_search, container, false);
        // The root is forced opaque white and the search bar a fixed light grey, while the near-me
        // button takes its colour from config.
        rootView.setBackgroundColor(0xffffffff);
        searchbar = rootView.findViewById(R.id.search_bar);
        searchbar.setBackgroundColor(Color.parseColor("#E7E8EA"));
        // This must run after searchbar is looked up, since it configures that view.
        updateSearchbar();

        nearMeButton = rootView.findViewById(R.id.search_near_me_button);
        nearMeButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
        nearMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (((MainActivity) mActivity)).startFragment(new MultiHotelsNearMeFragment(), "Multi Hotels Near Me", null, null, "multi");
            }
        });

        list = rootView.findViewById(R.id.search_list);
        adapter = new HotelSearchAdapter(mActivity);
        list.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    private void updateSearchbar() {
        // Turning off iconification keeps the field expanded instead of collapsed to an icon.
        searchbar.setIconifiedByDefault(false);
        searchbar.setQueryHint("country, city, destination");

        searchbar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MultiHotelSearchFragment.this.updateProperties(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke triggers a refresh, and clearing the field passes an empty
                // string.
                MultiHotelSearchFragment.this.updateProperties(newText);
                return true;
            }
        });
    }

    @Override
    protected void getData() {
        MultiPropertyCategoriesAPI multiPropertyCategoriesAPI = new MultiPropertyCategoriesAPI(mActivity);
        // Category 0, zero coordinates and empty text are sent. The result is only stored, so
        // nothing is displayed until the user types.
        multiPropertyCategoriesAPI.properties(0, 0d, 0d, "", new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                MultiProperty properties = (MultiProperty)result.getObj();
                MultiHotelSearchFragment.this.properties = properties.getProperties();
            }
        });
    }

    private void updateProperties(String filterText) {
        // Typing before the fetch finishes does nothing, and that earlier text is not replayed
        // once data arrives. The adapter receives the whole stored list each time together with
        // the text.
        if (properties != null) {
            adapter.properties = properties;
            adapter.filterText = filterText;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
