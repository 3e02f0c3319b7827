/*
 * Shows a header naming the reservation currently being managed, read from the activity's private
 * preferences under lastName and confirmationNumber. It also has a change button and, on the
 * reservation detail screen, a refresh button. The arguments reservationTargetParameter and
 * changeButtonLabel, read in onCreate, decide the change button's label and whether refresh is
 * shown. The header is filled in onCreateView and again on each onResume. Change clears the stored
 * lookup and opens ReservationFragment with the target. Refresh reloads the fragment tagged
 * "Reservation-Detail" with the stored values, falling back to ReservationFragment if that throws.
 */
package com.seltetor.fragments.reservations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.Utils;

@SuppressWarnings("deprecation")
public class ManagingReservationFragment extends Fragment implements View.OnClickListener
{
    private TextView managingReservationText;
    private TextView changeReservationText;
    private TextView refreshReservationText;
    private View managingReservationHeader;
    private View changeReservation;

    /**
     * The value "reservationDetails", compared ignoring case, shows the refresh button and keeps
     * the change button's icon text.
     */
    private String target;
    /**
     * Set only when the argument is non-null; otherwise it stays null and the icon text is kept.
     */
    private String changeButtonLabel;

    public void onCreate(Bundle savedInstanceState)
    {
        if (getArguments() != null)
        {
            target = getArguments().getString("reservationTargetParameter");
            if (getArguments().getString("changeButtonLabel") != null)
                changeButtonLabel = getArguments().getString("changeButtonLabel");
        }
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing the container with attachToRoot false lets layout params resolve against it,
        // while the fragment manager does the attaching.
        View layout = inflater.inflate(R.layout.f_managing_reservation, container, false);

        managingReservationText = (TextView) layout.findViewById(R.id.managing_reservation_text);
        managingReservationHeader = layout.findViewById(R.id.managing_reservation_header);
        changeReservation = layout.findViewById(R.id.change_reservation);
        changeReservation.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
        changeReservationText = (TextView) changeReservation.findViewById(R.id.change_reservation_text);
        changeReservationText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        // Starts as a numeric character reference rendered by Html.fromHtml. It is replaced below
        // only by a non-empty changeButtonLabel, and only when the target is not
        // reservationDetails.
        changeReservationText.setText(Html.fromHtml("&#xe00e;"));
        changeReservation.setOnClickListener(this);

        if ((changeButtonLabel != null) && (changeButtonLabel.length() > 0)
                && ((target == null) || !target.equalsIgnoreCase("reservationDetails")))
            changeReservationText.setText(changeButtonLabel);

        refreshReservationText = (TextView) layout.findViewById(R.id.refresh_reservation_text);
        refreshReservationText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        refreshReservationText.setText(Html.fromHtml("&#xfa3e;"));
        refreshReservationText.setOnClickListener(this);

        // Refresh is shown only for the reservationDetails target; otherwise it keeps the
        // visibility set in the layout.
        if ((target != null) && target.equalsIgnoreCase("reservationDetails"))
        {
            refreshReservationText.setVisibility(View.VISIBLE);
        }
        managingReservationText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        // Runs last because it writes to managingReservationText and managingReservationHeader,
        // which are found above.
        getExistingLookup();

        return layout;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reading again on resume makes the header show any lookup saved or cleared while this
        // fragment was in the background.
        getExistingLookup();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.change_reservation)
        {
            // The stored lookup is cleared before opening ReservationFragment, which receives the
            // current target under the same argument key.
            clearReservationLookup();
            Bundle b = new Bundle();
            b.putString("reservationTargetParameter", target);
            MainActivity ma = (MainActivity) getActivity();
            ma.startFragment(new ReservationFragment(), "Reservations", null, b, null);
        }
        else if (v.getId() == R.id.refresh_reservation_text)
        {
            // Any exception opens ReservationFragment without arguments instead. This includes a
            // null result from the tag lookup, which throws NullPointerException on the call, and
            // a fragment of another type, which throws ClassCastException.
            try
            {
                // Uses the same preference keys as getExistingLookup; a missing value becomes an
                // empty string.
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                String lastName = preferences.getString("lastName", "");
                String confNumber = preferences.getString("confirmationNumber", "");

                Fragment rdFrag = MainActivity.mainActivityInstance.getSupportFragmentManager().findFragmentByTag(
                        "Reservation-Detail");
                ReservationDetailFragment reservationDetailFragment = (ReservationDetailFragment) rdFrag;
                reservationDetailFragment.getDataRefresh(lastName, confNumber);

            }
            catch (Exception ex)
            {
                MainActivity ma = (MainActivity) getActivity();
                ma.startFragment(new ReservationFragment(), "Reservations", null, null, null);
            }
        }
    }

    private void getExistingLookup()
    {
        ReservationLookupData rld = new ReservationLookupData();
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        rld.setLastName(preferences.getString("lastName", ""));
        rld.setConfirmationNumber(preferences.getString("confirmationNumber", ""));

        // The header is hidden first and shown only when a last name is stored. The text is the
        // managingReservation string, a space and the uppercased confirmation number, e.g. "ab123"
        // shows as "AB123".
        managingReservationHeader.setVisibility(View.GONE);
        if (rld.getLastName().length() == 0)
            return;

        managingReservationText.setText(getString(R.string.managingReservation) + " "
                + rld.getConfirmationNumber().toUpperCase());
        managingReservationHeader.setVisibility(View.VISIBLE);
    }

    private void clearReservationLookup()
    {
        MainActivity ma = (MainActivity) getActivity();
        Utils.clearReservationLookup(ma);

        // In multi-property mode, compared to "true" ignoring case, the lookup saved for the
        // current PROPERTY_NAME is also overwritten with an empty ReservationLookupData.
        if (Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true"))
        {
            String propertyName = Utils.getSharePersistent(getActivity(), "PROPERTY_NAME");
            Utils.saveMultiAppReservationLookup(MainActivity.mainActivityInstance, propertyName,
                    new ReservationLookupData());
        }
    }
}
