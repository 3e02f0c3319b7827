/*
 * Shows previous reservation lookups in a list, one row per Reservation with its confirmation
 * number and its arrival and departure dates. Views are recycled through a ViewHolder kept in each
 * row's tag. The SingleAppConfig colors are applied once, when a row is inflated, and only the
 * text is set on each call.
 */
package com.seltetor.adapters.multi;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.Reservation;

import java.util.List;

/**
 * adapter for reservations.
 */
public class PreviousReservationLookupsAdapter extends ArrayAdapter<Reservation> {

    private List<Reservation> lookups;
    Context mContext;

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private static class ViewHolder {

        TextView confirmationNumber;
        TextView dates;
        TextView selectButton;
        LinearLayout selectHolder;
    }

    public PreviousReservationLookupsAdapter(List<Reservation> data, Context context) {
        // The list is handed to ArrayAdapter, which supplies the count and getItem from it;
        // lookups keeps the same reference.
        super(context, R.layout.f_previous_reservation_lookup, data);
        this.lookups = data;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Reservation cvo = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflating with the parent but with attachToRoot false gives the row the parent's
            // layout params without adding the row to the parent.
            convertView = inflater.inflate(R.layout.f_previous_reservation_lookup, parent, false);

            viewHolder.confirmationNumber = (TextView) convertView.findViewById(R.id.previous_lookup_confirmationNumber);
            viewHolder.confirmationNumber.setTextColor(Color.BLACK);

            viewHolder.dates = (TextView) convertView.findViewById(R.id.previous_lookup_dates);
            viewHolder.dates.setTextColor(Color.BLACK);

            viewHolder.selectButton = (TextView) convertView.findViewById(R.id.previous_lookup_select);
            viewHolder.selectButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            viewHolder.selectButton.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));

            viewHolder.selectHolder = (LinearLayout) convertView.findViewById(R.id.previous_lookup_select_holder);
            viewHolder.selectHolder.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

            convertView.setTag(viewHolder);

        } else {

            // A recycled row already has its colors, so only the text below is set again.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.confirmationNumber.setText(cvo.getConfirmationNumber());
        // The dates read as the arrival, a spaced hyphen, then the departure, each as returned by
        // the Reservation.
        viewHolder.dates.setText(cvo.getArrival() + " - " + cvo.getDeparture());

        return convertView;
    }
}
