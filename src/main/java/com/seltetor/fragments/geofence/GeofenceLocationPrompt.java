package com.seltetor.fragments.geofence;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.models.Geofence.GeofenceAnalyticsEvent;
import com.seltetor.models.Geofence.GeofenceConfig;
import com.seltetor.models.Geofence.GeofenceLocationPermissionLevel;
import com.seltetor.sdk.GeofenceAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDButton;

import java.util.Date;

/**
 * Explains why the geofence needs the location (texts from the geofence config) before the permission is asked.
 * Declining keeps the prompt away for 30 days (GeofenceManager reads the closed date).
 */
public class GeofenceLocationPrompt extends DialogFragment {

    public static GeofenceLocationPrompt newInstance() {
        return new GeofenceLocationPrompt();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.location_request_alert, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = MainActivity.mainActivityInstance;
        GeofenceConfig config = GeofenceManager.getInstance(activity).getGeofenceConfig();
        int contentColor = SingleAppConfig.getInstance().colorForKey("body_content");

        TextView heading = view.findViewById(R.id.location_request_heading);
        heading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        TextView icon = view.findViewById(R.id.location_request_icon);
        icon.setTextColor(contentColor);
        TextView details = view.findViewById(R.id.location_request_text);
        details.setTextColor(contentColor);
        GDButton acceptButton = view.findViewById(R.id.location_request_accept);
        acceptButton.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        acceptButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        GDButton declineButton = view.findViewById(R.id.location_request_decline);
        declineButton.setTextColor(contentColor);

        if (config != null) {
            heading.setText(Html.fromHtml(config.getLocationPromptTitle() == null ? "" : config.getLocationPromptTitle()));
            details.setText(Html.fromHtml(config.getLocationPromptContent() == null ? "" : config.getLocationPromptContent()));
            icon.setText(Html.fromHtml(config.getLocationPromptIcon() == null ? "&#xe398;" : config.getLocationPromptIcon()));
            if (config.getLocationPromptButtonColor() != null && !config.getLocationPromptButtonColor().isEmpty()) {
                try {
                    String color = config.getLocationPromptButtonColor();
                    acceptButton.setBackgroundColor(Color.parseColor(color.startsWith("#") ? color : "#" + color));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        acceptButton.setOnClickListener(v -> {
            new GeofenceAPI(activity).saveGeofenceAnalytics(GeofenceLocationPermissionLevel.NotDetermined,
                    GeofenceAnalyticsEvent.LocationPermissionAlertButtonTapped);
            GeofenceManager.getInstance(activity).askForFineLocationPermission();
            dismiss();
        });
        declineButton.setOnClickListener(v -> {
            Utils.saveGeofenceLocationPromptClosedDate(activity, new Date());
            dismiss();
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
