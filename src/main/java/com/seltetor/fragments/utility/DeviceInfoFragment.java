/*
 * Shows the device token saved in shared persistence, with a button to share it and a button that
 * toggles a persisted geofence demo mode flag. onAttach reads the token and sets up two rounded,
 * outlined background drawables; onCreateView inflates the layout and findViews colours the views
 * from SingleAppConfig, attaches those drawables and wires both buttons. Each toggle flips the
 * saved flag and then repaints the demo mode button from the saved value through
 * setGeofenceDemoModeButton.
 */
package com.seltetor.fragments.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.utils.Utils;

public class DeviceInfoFragment extends BaseFragment {

    public static final String Tag = "Device Info";
    protected MainActivity mActivity;

    private ConstraintLayout parent;
    private TextView deviceTokenHeading, deviceTokenView, deviceTokenShareButtonText, geofenceDemoModeButtonText;
    private LinearLayout deviceTokenShareButton, geofenceDemoModeButton;
    /**
     * Read once in onAttach, so a token saved later only shows after the fragment is attached
     * again.
     */
    private String deviceToken;

    /**
     * Both drawables exist from construction, are configured in onAttach and become view
     * backgrounds in findViews; setGeofenceDemoModeButton later recolours the second one by
     * casting the button's background back to GradientDrawable.
     */
    private GradientDrawable shareButtonBackground = new GradientDrawable();
    private GradientDrawable geofenceDemoModeButtonBackground = new GradientDrawable();

    @Override
    public String getScreenName() {
        return Tag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        deviceToken = Utils.getSharePersistent(mActivity, "DEVICE_TOKEN");

        shareButtonBackground.setShape(GradientDrawable.RECTANGLE);
        // The 5 dp radius is converted to pixels for this screen's density, while the stroke width
        // of 2 below is passed to setStroke as raw pixels.
        shareButtonBackground.setCornerRadius(Utils.dpToPixels(mActivity, 5.0f));
        shareButtonBackground.setColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        shareButtonBackground.setStroke(2, SingleAppConfig.getInstance().colorForKey("common_button_background"));

        geofenceDemoModeButtonBackground.setShape(GradientDrawable.RECTANGLE);
        geofenceDemoModeButtonBackground.setCornerRadius(Utils.dpToPixels(mActivity, 5.0f));
        geofenceDemoModeButtonBackground.setColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        geofenceDemoModeButtonBackground.setStroke(2, SingleAppConfig.getInstance().colorForKey("common_button_background"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passing the container with attachToRoot false lets its layout parameters apply while the
        // fragment system adds the view itself.
        View v = inflater.inflate(R.layout.device_info,container, false);
        findViews(v);
        return v;
    }

    private void findViews(View parentView) {
        parent = parentView.findViewById(R.id.device_info_parent);
        parent.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));

        // Child views are looked up under the parent layout, which is why it is found and coloured
        // first.
        deviceTokenHeading = parent.findViewById(R.id.device_token_heading);
        deviceTokenHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        deviceTokenView = parent.findViewById(R.id.device_token_view);
        deviceTokenView.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        deviceTokenView.setText(deviceToken);

        deviceTokenShareButton = parent.findViewById(R.id.device_token_share_button);
        deviceTokenShareButton.setBackground(shareButtonBackground);
        deviceTokenShareButton.setOnClickListener(v -> shareDeviceToken());

        deviceTokenShareButtonText = parent.findViewById(R.id.device_token_share_button_text);
        deviceTokenShareButtonText.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        geofenceDemoModeButton = parent.findViewById(R.id.geofence_demo_mode_button);
        geofenceDemoModeButton.setBackground(geofenceDemoModeButtonBackground);
        geofenceDemoModeButton.setOnClickListener(v -> toggleGeofenceDemoMode());

        geofenceDemoModeButtonText = parent.findViewById(R.id.geofence_demo_mode_button_text);
        // Sets the demo mode button's colour and label from the saved flag before the first
        // toggle.
        setGeofenceDemoModeButton();
    }

    private void shareDeviceToken() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, deviceToken);
        // Sends the token as plain text through a system chooser titled "Share via", so the user
        // picks the receiving app.
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    private void setGeofenceDemoModeButton() {
        // The saved flag drives all of the button's appearance: true gives a red fill and outline
        // with the label "TURN OFF GDM", false gives dark green with "TURN ON GDM".
        if (Utils.getSharePersistentBoolean(mActivity, "GEOFENCE_DEMO_MODE")) {
            ((GradientDrawable)geofenceDemoModeButton.getBackground()).setColor(Color.RED);
            ((GradientDrawable)geofenceDemoModeButton.getBackground()).setStroke(2, Color.RED);
            geofenceDemoModeButtonText.setText("TURN OFF GDM");
            // Only the on branch writes to the config, marking it as having geofencing.
            SingleAppConfig.getInstance().setHasGeofence(true);
        } else {
            ((GradientDrawable)geofenceDemoModeButton.getBackground()).setColor(ContextCompat.getColor(mActivity, android.R.color.holo_green_dark));
            ((GradientDrawable)geofenceDemoModeButton.getBackground()).setStroke(2, ContextCompat.getColor(mActivity, android.R.color.holo_green_dark));
            geofenceDemoModeButtonText.setText("TURN ON GDM");
        }
    }

    private void toggleGeofenceDemoMode() {
        // The new value is saved before the repaint because setGeofenceDemoModeButton reads the
        // saved flag, not a local value; for example, saved false becomes true and the button
        // turns red with the label "TURN OFF GDM".
        Utils.saveSharePersistentBoolean(mActivity, "GEOFENCE_DEMO_MODE", !Utils.getSharePersistentBoolean(mActivity, "GEOFENCE_DEMO_MODE"));
        setGeofenceDemoModeButton();
    }
}
