/*
 * Shows a list of digital key reservations, each row showing the reservation's email (or its phone
 * when the email is empty) and a revoke link. Tapping the link opens a confirmation dialog through
 * showRevokeAlert. Only the dialog's positive button hands the reservation to the revoke
 * fragment's revokeKey. Rows come from the public revokeKeyAdapterItems list, which starts empty
 * and is read directly by getCount, getItem and getView, so whatever code fills that list decides
 * what is shown.
 */
package com.seltetor.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.digitalKey.DigitalKeyRevokeFragment;
import com.seltetor.models.DigitalKeys.DigitalKeyReservation;

import java.util.ArrayList;
import java.util.List;

public class RevokeKeysListAdapter extends BaseAdapter {
    public List<RevokeKeysListAdapterItem> revokeKeyAdapterItems;
    private Context mContext;
    private DigitalKeyRevokeFragment revokeFragment;

    public RevokeKeysListAdapter(Context c, DigitalKeyRevokeFragment revokeFragment) {
        mContext = c;
        revokeKeyAdapterItems = new ArrayList<>();
        this.revokeFragment = revokeFragment;
    }

    @Override
    public int getCount() {
        return revokeKeyAdapterItems.size();
    }

    @Override
    public Object getItem(int position) {
        return revokeKeyAdapterItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and shift whenever items are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        RevokeKeysListAdapterItem listItem = (RevokeKeysListAdapterItem) getItem(position);
        // A new row is inflated on every call and convertView is never reused, so each call
        // repeats the full inflate and colour setup.
        itemView = LayoutInflater.from(mContext).inflate(R.layout.digital_key_revoke_list_item, null);

        final DigitalKeyReservation reservation = listItem.getDigitalKeyReservation();
        LinearLayout rootItemLayout = itemView.findViewById(R.id.digital_key_revoke_item);
        rootItemLayout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));

        TextView reservationLabel = itemView.findViewById(R.id.digital_key_revoke_item_email);
        // Email wins when it is non-null and non-empty; otherwise the phone is shown, e.g. an
        // empty email with a phone set gives the phone text.
        if(reservation.getEmail() != null && reservation.getEmail().length() > 0) {
            reservationLabel.setText(reservation.getEmail());
        } else {
            reservationLabel.setText(reservation.getPhone());
        }
        reservationLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        TextView revokeLink = itemView.findViewById(R.id.digital_key_revoke_item_link);
        revokeLink.setText("revoke");
        revokeLink.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
        revokeLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The reservation is captured as a final local, so the dialog acts on the row that
                // was tapped.
                showRevokeAlert(reservation);
            }
        });

        return itemView;
    }

    public void showRevokeAlert(DigitalKeyReservation reservation) {
        String revokeText = "";
        // Same email-then-phone rule as the row label, so the dialog names the same contact the
        // row showed.
        if(reservation.getEmail() != null && reservation.getEmail().length() > 0) {
            revokeText = reservation.getEmail();
        } else {
            revokeText = reservation.getPhone();
        }

        // The string resource carries a %@ placeholder, which is replaced literally with the
        // contact text rather than formatted with String.format.
        String revokeMessage = mContext.getResources().getString(R.string.digital_key_revoke_for_device)
                .replace("%@", revokeText);

        new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.digital_key_revoke)
                .setMessage(revokeMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        revokeFragment.revokeKey(reservation);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; nothing is revoked.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
