/*
 * Lists the user's reservations and, when one is chosen, stores it and opens the screen the target
 * string asks for. getView binds the guest name, confirmation number and dates into rows cached by
 * a holder and coloured from SingleAppConfig, and labels the row button Details or Continue
 * according to target. itemClicked saves the last name and confirmation number to the activity
 * preferences and builds a ReservationLookupData for Utils.saveReservationLookup. It then branches
 * on target to a detail, concierge, TracNCare or link fragment, or shows an error prompt. The
 * context must be a MainActivity, because it is cast for preferences, saving and navigation.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.ItineraryConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.reservations.ReservationDetailFragment;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Prompt;

public class ReservationAdapter extends ListViewAdapter<ReservationDetail> {

    /**
     * Set by the caller before the list is shown; null acts like reservationDetails for both the
     * button label and the click.
     */
    private String target;

    public ReservationAdapter(Context context) {
        super(context);
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Holds the row's child views in the row tag; colours are applied only when a view is first
     * inflated, because recycled rows keep them.
     */
    private class ViewHolder {
        public TextView guestName;
        public TextView confirmationNumber;
        public TextView arrival;
        public TextView departure;
        public ImageView detailsViewImage;
        public GDTextView detailsViewText;
        public View details;
        public TextView view1;
        public TextView view2;
        public TextView view3;
        public TextView view4;
        public LinearLayout layout1;
        public LinearLayout layout2;
        public LinearLayout layout3;
        public LinearLayout layout4;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.reservation_list_item, null);
            holder = new ViewHolder();
            holder.guestName = (TextView) view.findViewById(R.id.guest_name);
            holder.guestName.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
            holder.confirmationNumber = (TextView) view.findViewById(R.id.confirmation_number);
            holder.confirmationNumber.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
            holder.arrival = (TextView) view.findViewById(R.id.arrival);
            holder.arrival.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
            holder.departure = (TextView) view.findViewById(R.id.departure);
            holder.departure.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_text"));
            holder.details = view.findViewById(R.id.details);
            holder.details.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
            holder.detailsViewImage = (ImageView) view.findViewById(R.id.details_view_image);
            holder.detailsViewText = (GDTextView) view.findViewById(R.id.details_view_text);
            holder.view1 = (TextView) view.findViewById(R.id.reservation_list_item_view_1);
            holder.view1.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
            holder.view2 = (TextView) view.findViewById(R.id.reservation_list_item_view_2);
            holder.view2.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
            holder.view3 = (TextView) view.findViewById(R.id.reservation_list_item_view_3);
            holder.view3.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
            holder.view4 = (TextView) view.findViewById(R.id.reservation_list_item_view_4);
            holder.view4.setTextColor(SingleAppConfig.getInstance().colorForKey("reservation_block_label_heading"));
            holder.layout1 = (LinearLayout) view.findViewById(R.id.layout1);
            holder.layout1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
            holder.layout2 = (LinearLayout) view.findViewById(R.id.layout2);
            holder.layout2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
            holder.layout3 = (LinearLayout) view.findViewById(R.id.layout3);
            holder.layout3.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
            holder.layout4 = (LinearLayout) view.findViewById(R.id.layout4);
            holder.layout4.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("reservation_block_background"));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        final ReservationDetail reservation = items.get(position);

        holder.guestName.setText(reservation.getFirstName() + " " + reservation.getLastName());
        holder.confirmationNumber.setText(reservation.getConfirmationNumber());
        holder.arrival.setText(reservation.getArrival());
        holder.departure.setText(reservation.getDeparture());

        // Set again on every bind, so a recycled row opens the reservation it now shows, not the
        // one it was inflated for.
        holder.details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(reservation);
            }
        });

        // Only targets other than null, reservationDetails, expressCheckIn and digitalKey get the
        // Continue label and no image, so concierge shows Continue and digitalKey shows Details.
        // expressCheckIn shows Details, yet its click opens the check-in link.
        if (target != null &&
                !target.equals("reservationDetails") &&
                !target.equals("expressCheckIn") &&
                !target.equals("digitalKey")
                ) {
            holder.detailsViewImage.setVisibility(View.GONE);
            holder.detailsViewText.setText(R.string.continue_button);
        } else {
            holder.detailsViewImage.setVisibility(View.VISIBLE);
            holder.detailsViewText.setText(R.string.details);
        }

        return view;
    }

    /**
     * getPreferences is private to this activity, and commit writes synchronously before the next
     * step runs; each later save overwrites the same two keys.
     */
    private void saveReservation(String lastName, String confirmationNumber) {
        MainActivity a = (MainActivity) context;
        SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastName", lastName);
        editor.putString("confirmationNumber", confirmationNumber);
        editor.commit();
    }

    /**
     * Saving always happens first, so the reservation is stored even when the chosen branch only
     * shows an error prompt or when an unknown target matches no branch.
     */
    public void itemClicked(ReservationDetail reservation) {
        // Only ReservationDetailFragment receives this bundle; the other branches start their
        // fragments with null arguments.
        Bundle b = new Bundle();
        b.putString("lastName", reservation.getLastName());
        b.putString("confirmationNumber", reservation.getConfirmationNumber());
        saveReservation(reservation.getLastName(), reservation.getConfirmationNumber());

        ReservationLookupData lookUp = new ReservationLookupData();
        lookUp.setFirstName(reservation.getFirstName());
        lookUp.setLastName(reservation.getLastName());
        lookUp.setConfirmationNumber(reservation.getConfirmationNumber());
        lookUp.setDepartureDate(reservation.getDeparture());
        lookUp.setEmail(reservation.getEmail());
        lookUp.setPhone(reservation.getPhone());
        lookUp.setRoomId(reservation.getRoomId());
        lookUp.setRoomNumber(reservation.getRoomNumber());
        lookUp.setDoorLockNumber(reservation.getDoorLockNumber());
        // Starts as false and becomes true only when a digital key status exists and reports
        // admin; a null status leaves it false.
        lookUp.setIsDigitalKeyAdmin(false);
        if (reservation.getDigitalKeyStatus() != null) {
            if (reservation.getDigitalKeyStatus().getIsDigitalKeyAdmin()) {
                lookUp.setIsDigitalKeyAdmin(
                        reservation.getDigitalKeyStatus().getIsDigitalKeyAdmin());
            }
        }
        lookUp.setDigitalKeyLiveCall(reservation.getDigitalKeyLiveCall());
        lookUp.setDisplayedRoomNumber(reservation.getDisplayedRoomNumber());
        // Saved before any fragment starts, so the lookup is already stored when navigation
        // begins.
        Utils.saveReservationLookup((MainActivity) context, lookUp);

        // Added after the lookup is saved, so ReservationDetailFragment receives the whole
        // ReservationDetail along with the last name and confirmation number.
        b.putSerializable("detail", reservation);

        // The null check comes first, so the equals calls in the later branches never run on a
        // null target; digitalKey shares the detail screen with reservationDetails and null.
        if (target == null || target.equals("reservationDetails") || target.equals("digitalKey")) {
            ((MainActivity) context).startFragment(new ReservationDetailFragment(),
                    "Reservation-Detail", null, b, null);
        } else if (target.equals("trackNCare")) {
            // The concierge-style targets go ahead only when the status is InHouse or Reservation
            // in any letter case, so "inhouse" passes while any other status gets the concierge
            // validity error.
            if (reservation.getReservationStatus().equalsIgnoreCase("InHouse") || reservation.getReservationStatus().equalsIgnoreCase("Reservation")) {
                ((MainActivity) context).startFragment(TracNCareFragment.newInstance(),
                        "TrackNCare", null, null, null);
            } else {
                // The three status-gated targets share this message resource.
                Prompt.showDialog(context, context.getString(R.string.prompt_error), context.getString(R.string.manage_reservation_concierge_valid));
            }
        } else if (target.equals("concierge")) {
            // Uses the same status gate and error message as trackNCare, but opens
            // ConciergeFragment.
            if (reservation.getReservationStatus().equalsIgnoreCase("InHouse") || reservation.getReservationStatus().equalsIgnoreCase("Reservation")) {

                ((MainActivity) context).startFragment(ConciergeFragment.newInstance(),
                        "Concierge", null, null, null);
            } else {
                Prompt.showDialog(context, context.getString(R.string.prompt_error), context.getString(R.string.manage_reservation_concierge_valid));
            }
        } else if (target.equals("itineraryConcierge")) {
            // Uses the same gate again; this branch opens ItineraryConciergeFragment under the
            // "Concierge" tag.
            if (reservation.getReservationStatus().equalsIgnoreCase("InHouse") || reservation.getReservationStatus().equalsIgnoreCase("Reservation")) {

                ((MainActivity) context).startFragment(ItineraryConciergeFragment.newInstance(),
                        "Concierge", null, null, null);
            } else {
                Prompt.showDialog(context, context.getString(R.string.prompt_error), context.getString(R.string.manage_reservation_concierge_valid));
            }

        } else if (target.equals("book-services")) {
            // Opens the reservation's book-services URL in a CustomPageLinkFragment; an empty link
            // shows the services error prompt instead.
            if (!StringUtils.isEmpty(reservation.getBookServicesLink())) {
                ((MainActivity) context).startFragment(new CustomPageLinkFragment(-1, reservation.getBookServicesLink()), "Custom-From Link", null, null, null);
            } else {
                Prompt.showDialog(context, context.getString(R.string.prompt_error), context.getString(R.string.manage_reservation_services_added));
            }
        } else if (target.equals("expressCheckIn")) {
            // Express check-in follows the same pattern with its own link and message; a target
            // that matches no branch falls through, and nothing opens.
            if (!StringUtils.isEmpty(reservation.getExpressCheckInLink())) {
                ((MainActivity) context).startFragment(new CustomPageLinkFragment(-1, reservation.getExpressCheckInLink()), "Custom-From Link", null, null, null);
            } else {
                Prompt.showDialog(context, context.getString(R.string.prompt_error), context.getString(R.string.member_manage_reservation_express_check_in));
            }
        }
    }
}
