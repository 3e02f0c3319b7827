/*
 * Shows the screen that follows a successful digital key addition: a heading, instructions and two
 * buttons. One button opens the add-key screen again and the other opens the revoke-key screen.
 * onAttach stores the host as a MainActivity, and onCreateView depends on that, because findViews
 * reads the activity's main layout and both click handlers navigate through
 * mActivity.startFragment. Text and background colours come from SingleAppConfig colour keys. The
 * main layout is then passed to Utils.applyScreenSettings under this class's name.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;

public class DigitalKeyAddSuccessFragment extends BaseFragment {

    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Key Success";

    //region Fields

    private ScreenConfig screenConfig;

    //region Top Main Layout
    private RelativeLayout mainLayout;
    //endregion Top Main Layout

    //region Components
    private TextView addSuccessHeading;
    private TextView addSuccessInstructions;

    private LinearLayout backButton;
    private TextView backButtonIcon;
    private TextView backButtonLabel;

    private LinearLayout revokeButton;
    private TextView revokeButtonIcon;
    private TextView revokeButtonLabel;
    //endregion Components

    //endregion Fields

    @Override public String getScreenName() {return Tag; }

    /**
     * default constructor.
     */
    public DigitalKeyAddSuccessFragment() {}

    /**
     * Creates the fragment with an empty argument Bundle, and this class reads no arguments back
     * from it.
     */
    public static DigitalKeyAddSuccessFragment newInstance(){
        DigitalKeyAddSuccessFragment fragment = new DigitalKeyAddSuccessFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Host activity, set in _onAttach. The main layout lookup and both navigations go through it,
     * so it must be set before onCreateView runs.
     */
    protected MainActivity mActivity;
    /**
     * This overload receives an Activity and the next receives a Context. Both route to _onAttach,
     * so the field is set whichever one the platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _onAttach(activity);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    /**
     * The cast throws ClassCastException if the fragment is attached to anything other than a
     * MainActivity.
     */
    private void _onAttach(Context context) {
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.digital_key_add_success, null);

        //Find All Components
        findViews(view);

        // mainLayout is assigned inside findViews, so this call must come after it. The returned
        // ScreenConfig is kept in screenConfig.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "DigitalKeyAddSuccessFragment");

        return view;
    }

    /**
     * Looks up each view in the inflated layout, sets its text and colours from SingleAppConfig
     * keys, and wires the click handlers of both buttons.
     */
    private void findViews(View view){

        //region Top Main Layout
        mainLayout = mActivity.getMainLayout();
        //endregion Top Main Layout

        addSuccessHeading = (TextView) view.findViewById(R.id.digital_key_add_success_heading);
        addSuccessHeading.setText(R.string.digital_key_add_success_heading);
        addSuccessHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        addSuccessInstructions = (TextView) view.findViewById(R.id.digital_key_add_success_instructions);
        addSuccessInstructions.setText(R.string.digital_key_add_success_text);
        addSuccessInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        backButton = (LinearLayout) view.findViewById(R.id.digital_key_add_success_back_button);
        backButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        // Opens a fresh add-key screen, titled "Add Key", so another key can be added.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.startFragment(DigitalKeyAddFragment.newInstance(), "Add Key", null, null, null);
            }
        });

        // The icon and label are searched within the back button, so they must be its descendants
        // in the layout.
        backButtonIcon = (TextView) backButton.findViewById(R.id.digital_key_add_success_back_icon);
        backButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        // The icon is one character written as an HTML numeric entity, which Html.fromHtml turns
        // into text for the TextView.
        backButtonIcon.setText(Html.fromHtml("&#xfa4c;"));

        backButtonLabel = (TextView) backButton.findViewById(R.id.digital_key_add_success_back_label);
        backButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        backButtonLabel.setText(R.string.digital_key_add_another);

        revokeButton = (LinearLayout) view.findViewById(R.id.digital_key_add_success_revoke_button);
        revokeButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        revokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a new revoke-key screen titled "Revoke Key".
                mActivity.startFragment(DigitalKeyRevokeFragment.newInstance(), "Revoke Key", null, null, null);
            }
        });

        revokeButtonIcon = (TextView) revokeButton.findViewById(R.id.digital_key_add_success_revoke_icon);
        revokeButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        revokeButtonIcon.setText(Html.fromHtml("&#xfd6a;"));

        revokeButtonLabel = (TextView) revokeButton.findViewById(R.id.digital_key_add_success_revoke_label);
        revokeButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        revokeButtonLabel.setText(R.string.digital_key_revoke);

    }


}
