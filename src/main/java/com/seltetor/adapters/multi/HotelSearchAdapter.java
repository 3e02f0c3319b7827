/*
 * Backs a swipeable hotel search list that shows only the properties matching the current filter
 * text. Callers fill the public properties list, set filterText, and then call
 * notifyDataSetChanged. That call rebuilds filteredProperties before the base class refreshes the
 * rows, and getCount and getItem read only the filtered list. Tapping a row reconfigures the
 * MainActivity given as context for that property's client.
 */
package com.seltetor.adapters.multi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Property;
import com.seltetor.widgets.GDTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * adapter for hotel search.
 */
public class HotelSearchAdapter extends BaseSwipeAdapter{

    /**
     * Must be a MainActivity, since row taps cast it to one.
     */
    private Context mContext;

    public List<Property> properties;
    public List<Property> filteredProperties;
    public String filterText;

    public HotelSearchAdapter(Context context) {
        mContext = context;
        properties = new ArrayList<>();
        filteredProperties = new ArrayList<>();
        filterText = "";
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.hotel_search_item_container;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {

        // Only inflates the row and wires the tap here; names, address and button colors are set
        // in fillValues.
        View v = LayoutInflater.from(mContext).inflate(R.layout.multi_hotel_search_item, null);

        SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));

        final Property property = (Property) getItem(position);

        swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity mainActivity = (MainActivity)mContext;
                mainActivity.ConfigureSingleApp(property.getClientName(), false);
            }
        });

        return v;
    }

    @Override
    public void fillValues(int position, View convertView) {

        GDTextView name = (GDTextView) convertView.findViewById(R.id.property_name);
        GDTextView address = (GDTextView) convertView.findViewById(R.id.property_address);
        GDTextView more = (GDTextView) convertView.findViewById(R.id.property_more);
        GDTextView book = (GDTextView) convertView.findViewById(R.id.property_book);

        more.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("property_more_button_background"));
        book.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("property_book_button_background"));

        final Property property = (Property)getItem(position);

        name.setText(property.getName());
        // The address line is the city and the state joined by a comma and a space.
        address.setText(property.getCity() + ", " + property.getState());

        SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
        // The listener is set again on each fill, so a reused row view acts on the property now at
        // its position and not on the one it was created for.
        swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity mainActivity = (MainActivity)mContext;
                mainActivity.ConfigureSingleApp(property.getClientName(), false);
            }
        });
    }

    @Override
    public int getCount() {
        return filteredProperties.size();
    }

    @Override
    public Object getItem(int i) {
        return filteredProperties.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id refers to a different property after the filter
        // changes.
        return i;
    }

    @Override
    public void notifyDataSetChanged() {

        // An empty filter text or an empty source list leaves the filtered list empty, so no rows
        // show until text is entered.
        filteredProperties.clear();

        if ( (properties.size() > 0) && (!filterText.isEmpty()) ) {

            for (Property property : properties) {

                // A property matches on a case-insensitive substring test against its name, city
                // or state; for example, the filter "san" matches the city "San Diego".
                boolean matchName = property.getName().toLowerCase().contains(filterText.toLowerCase());
                boolean matchCity = property.getCity().toLowerCase().contains(filterText.toLowerCase());
                boolean matchState = property.getState().toLowerCase().contains(filterText.toLowerCase());

                if (matchName || matchCity || matchState) {
                    filteredProperties.add(property);
                }
            }

        }

        // The base notification runs after the rebuild, so the list reads the new count and items.
        super.notifyDataSetChanged();
    }
}
