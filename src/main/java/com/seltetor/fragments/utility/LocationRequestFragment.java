/*
 * Shows a dialog asking the user to allow location access, styled from MultiAppConfig or
 * SingleAppConfig depending on an app property. newInstance puts the details text into the
 * arguments, and onViewCreated reads the colours and hotel name, builds the heading and details
 * from HTML and wires the two buttons. Accept calls the listener registered through setListener,
 * if there is one, and then dismisses; decline only dismisses. onCreateDialog removes the title
 * bar and keeps outside taps from closing the dialog.
 */
package com.seltetor.fragments.utility;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDButton;

/**
 * This Fragment shows to Alert users in case we want to
 * ASK for permission to enable the location on the device.
 * Managing the accept and decline process, showing texts.
 */

public class LocationRequestFragment extends DialogFragment {

    private LinearLayout container;
    private TextView heading, icon, details;
    private GDButton acceptButton, declineButton;

    private MainActivity mActivity;

    /**
     * Must be called before the user taps accept; without a listener, accept only closes the
     * dialog.
     */
    public void setListener(LocationRequestListener mListener) {
        this.mListener = mListener;
    }

    private LocationRequestListener mListener;
    public interface LocationRequestListener {
        void requestLocation();
    }

    public static LocationRequestFragment newInstance(String details) {

        Bundle args = new Bundle();
        // Stored under the key "details", which onViewCreated reads back with a built-in default.
        args.putString("details", details);
        LocationRequestFragment fragment = new LocationRequestFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the activity from MainActivity's static instance rather than from the host the
        // fragment is attached to.
        mActivity = MainActivity.mainActivityInstance;
        // The two-argument inflate attaches the view to the container whenever the container is
        // non-null.
        return inflater.inflate(R.layout.location_request_alert, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int headingColor, contentColor, buttonFontColor, buttonBackgroundColor;
        String hotelName;

        // The property IsMultiPropertyMobileApp must be present; it is compared without case, so
        // "TRUE" or "true" selects MultiAppConfig and any other value selects SingleAppConfig.
        if(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")) {
            headingColor = MultiAppConfig.getInstance().colorForKey("body_heading");
            hotelName = MultiAppConfig.getInstance().getHotelName();
            contentColor = MultiAppConfig.getInstance().colorForKey("body_content");
            buttonFontColor = MultiAppConfig.getInstance().colorForKey("common_button_text");
            buttonBackgroundColor = MultiAppConfig.getInstance().colorForKey("common_button_background");
        } else {
            headingColor = SingleAppConfig.getInstance().colorForKey("body_heading");
            hotelName = SingleAppConfig.getInstance().getHotelName();
            contentColor = SingleAppConfig.getInstance().colorForKey("body_content");
            buttonFontColor = SingleAppConfig.getInstance().colorForKey("common_button_text");
            buttonBackgroundColor = SingleAppConfig.getInstance().colorForKey("common_button_background");
        }

        container = view.findViewById(R.id.location_request_container);
        heading = view.findViewById(R.id.location_request_heading);
        heading.setTextColor(headingColor);

        // The hotel name is shown in bold with "wants permission to:" on the next line, for
        // example "<b>Grand</b><br/> wants permission to:".
        String headingString = "<b>" + hotelName + "</b>";
        headingString += "<br/> wants permission to:";
        heading.setText(Html.fromHtml(headingString));

        icon = view.findViewById(R.id.location_request_icon);
        // The icon is a single glyph written as an HTML numeric character reference and coloured
        // like the body text.
        icon.setText(Html.fromHtml("&#xe398;"));
        icon.setTextColor(contentColor);

        details = view.findViewById(R.id.location_request_text);
        details.setTextColor(contentColor);

        // Requires arguments, as newInstance sets them; the default text is used when the key is
        // absent or holds null, for example after newInstance(null).
        String detailsString = this.getArguments().getString("details",
                "<b>Access your device's location</b><br/><br/>The app collects location data to display nearby area information while the app is in use");
        details.setText(Html.fromHtml(detailsString));

        acceptButton = view.findViewById(R.id.location_request_accept);
        acceptButton.setTextColor(buttonFontColor);
        acceptButton.setBackgroundColor(buttonBackgroundColor);
        // The listener is called before dismissing, so it runs while the dialog is still attached.
        acceptButton.setOnClickListener(v -> {
            requestLocation();
            dismiss();
        });

        declineButton = view.findViewById(R.id.location_request_decline);
        declineButton.setTextColor(contentColor);
        // Declining calls no listener, so the caller gets no signal that the user refused.
        declineButton.setOnClickListener(v -> dismiss());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog's content is set, which the
        // DialogFragment does after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Only taps outside the dialog are blocked; the back key can still cancel it because
        // cancelable is left unchanged.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void requestLocation() {
        if (mListener != null) {
            mListener.requestLocation();
        }
    }
}
