/*
 * Backs a phone contact list in which each entry without a property becomes a section header
 * showing a category name. Each entry with a property becomes a row showing the name, the city and
 * the phone number. Callers fill the public contactListItems list directly, and each getView
 * inflates a new layout of the needed kind. Tapping a property row opens the dialer with that
 * property's number.
 */
package com.seltetor.adapters.multi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Property;
import com.seltetor.widgets.GDTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * adapter for property list for contact.
 */
public class HotelsContactListAdapter extends BaseAdapter {

    private Context mContext;

    public List<HotelsContactListAdapterItem> contactListItems;

    public HotelsContactListAdapter(Context context) {
        mContext = context;
        contactListItems = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HotelsContactListAdapterItem item = (HotelsContactListAdapterItem)getItem(position);

        // A null property marks a section header. Because the header and item layouts differ,
        // convertView is not reused and every call inflates a new view.
        if (item.getProperty() == null) {

            View convertViewHeader = LayoutInflater.from(mContext).inflate(R.layout.multi_hotels_contact_list_section, null);

            TextView title = (TextView)convertViewHeader.findViewById(R.id.property_section);
            title.setText(item.getCategoryName());

            return convertViewHeader;

        } else {

            View convertViewItem = LayoutInflater.from(mContext).inflate(R.layout.multi_hotels_contact_list_item, null);

            GDTextView name = (GDTextView)convertViewItem.findViewById(R.id.property_name);
            GDTextView address = (GDTextView)convertViewItem.findViewById(R.id.property_address);
            // The view named distance shows the phone number, colored with the configured
            // body_links color.
            GDTextView distance = (GDTextView)convertViewItem.findViewById(R.id.property_distance);

            final Property property = item.getProperty();
            distance.setTextColor(MultiAppConfig.getInstance().colorForKey("body_links"));

            name.setText(property.getName());
            address.setText(property.getCity());
            distance.setText(property.getPhoneNumber());

            convertViewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // ACTION_DIAL opens the dialer with the number filled in, without placing the
                    // call. mContext must be a MainActivity. If no activity handles the intent,
                    // the exception is caught and the tap does nothing.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + property.getPhoneNumber()));
                    MainActivity mainActivity = (MainActivity)mContext;
                    try {
                        mainActivity.startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });

            return convertViewItem;
        }
    }

    @Override
    public int getCount() {
        return contactListItems.size();
    }

    @Override
    public Object getItem(int i) {
        return contactListItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
