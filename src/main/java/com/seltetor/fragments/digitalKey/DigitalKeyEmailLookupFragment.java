/*
 * A reservation lookup screen for digital keys, keyed by the guest's email, shown only after the
 * user accepts terms of use. onCreateView reads any saved lookup data, and findViews wires and
 * colours the views from the app config. When a saved email exists, findViews ticks the terms box
 * and starts the lookup at once. goToSuccess checks the email and the activity's constraints, then
 * calls the email lookup API and stores the returned reservation as lookup data. It then either
 * opens the success screen or sends a device validation request that leads to the confirmation
 * screen. The overlay hides the form while an automatic lookup runs and is set GONE when there is
 * nothing to run or a request ends.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

public class DigitalKeyEmailLookupFragment extends BaseFragment {

    /**
     * Set only in _onAttach by a cast, so the host must be a MainActivity or attaching throws
     * ClassCastException. findViews and both API callbacks rely on it being set.
     */
    protected MainActivity mActivity;
    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Email Lookup";


    private RelativeLayout mainLayout;
    private TextView confirmationHeading;
    private TextView confirmationInstructions;

    private LinearLayout emailLookupFieldHolder;
    private EditText emailLookupField;
    private TextView emailLookupFieldIcon;

    private ScreenConfig screenConfig;
    /**
     * Lookup data saved by an earlier visit, or null when none exists. findViews uses its email to
     * decide whether to auto-submit.
     */
    ReservationLookupData reservationLookup;


    private LinearLayout continueButton;
    private TextView continueButtonLabel;

    private LinearLayout termsOfUseLinkHolder;
    private CheckBox termsOfUseCheckbox;
    private TextView termsOfUseIcon;
    private TextView termsOfUseLink;

    /**
     * Kept as inflated while a saved email triggers an automatic lookup. It is set GONE when no
     * email is saved, when validation fails, or when a request callback finishes.
     */
    private LinearLayout overlayLayout;
    private LinearLayout termsOfUseHolder;
    private LinearLayout termsOfUseCloseButton;
    private TextView termsOfUseCloseButtonLabel;
    private TextView termsOfUseScroll;


    @Override
    public String getScreenName() {
        return Tag;
    }

    /**
     * Arguments are attached but left empty, so the screen takes nothing from its Bundle.
     */
    public static DigitalKeyEmailLookupFragment newInstance() {
        DigitalKeyEmailLookupFragment newFragment = new DigitalKeyEmailLookupFragment();

        Bundle args = new Bundle();
        newFragment.setArguments(args);

        return newFragment;
    }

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

    private void _onAttach(Context context) {
        this.mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.digital_key_email_lookup, null);

        // Must run before findViews, which reads reservationLookup to prefill the field and maybe
        // auto-submit.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        findViews(view);

        // mainLayout is assigned inside findViews, so this call has to stay after findViews or it
        // receives null.
        screenConfig = Utils.applyScreenSettings((MainActivity) this.getActivity(), mainLayout, "DigitalKeyConfirmationFragment");



        return view;
    }

    private void findViews(View view) {

        // Takes the activity's layout rather than one from this fragment's view. Screen settings
        // are applied to that layout.
        mainLayout = mActivity.getMainLayout();

        overlayLayout = (LinearLayout) view.findViewById(R.id.overlay_layout);
        overlayLayout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));

        confirmationHeading = (TextView) view.findViewById(R.id.digital_key_email_lookup_heading);
        confirmationHeading.setText(R.string.digital_key_enter_your_email);
        confirmationHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        confirmationInstructions = (TextView) view.findViewById(R.id.digital_key_email_lookup_instructions);
        confirmationInstructions.setText(SingleAppConfig.getInstance().getDigitalKeyConfig().getEmailLookupDescription());
        confirmationInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        emailLookupFieldHolder = (LinearLayout) view.findViewById(R.id.enter_email_lookup_holder);

        emailLookupFieldIcon = (TextView) emailLookupFieldHolder.findViewById(R.id.enter_email_lookup_icon);
        emailLookupFieldIcon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        emailLookupFieldIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));
        // Sets the field's icon glyph from an HTML character entity.
        emailLookupFieldIcon.setText(Html.fromHtml("&#xe125;"));

        continueButton = (LinearLayout) view.findViewById(R.id.digital_key_email_lookup_continue_button);
        continueButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        // A disabled view does not deliver clicks, so this listener only runs while
        // acceptTermsofUse has the button enabled.
        continueButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  goToSuccess();
                                              }
                                          }
        );

        continueButtonLabel = (TextView) view.findViewById(R.id.digital_key_email_lookup_continue_button_label);
        continueButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        continueButtonLabel.setText("AGREE AND CONTINUE");

        termsOfUseLinkHolder = (LinearLayout) view.findViewById(R.id.terms_of_use_link_holder);
        // Tapping the link row opens the terms panel. The close button below hides it again.
        termsOfUseLinkHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTermsOfUse(true);
            }
        });

        termsOfUseIcon = (TextView) view.findViewById(R.id.terms_of_use_icon);
        termsOfUseIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
        termsOfUseIcon.setText(Html.fromHtml("&#xe2fe;"));

        termsOfUseLink = (TextView) view.findViewById(R.id.terms_of_use_link);
        termsOfUseLink.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));

        termsOfUseCheckbox = (CheckBox) view.findViewById(R.id.terms_of_use_checkbox);
        termsOfUseCheckbox.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // Uses a click listener rather than a checked-change listener. It therefore ignores the
        // programmatic setChecked further down, which is why acceptTermsofUse is also called
        // directly at the end.
        termsOfUseCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptTermsofUse(view);
            }
        });

        termsOfUseHolder = (LinearLayout) view.findViewById(R.id.terms_of_use_holder);
        termsOfUseHolder.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));


        termsOfUseCloseButton = (LinearLayout) view.findViewById(R.id.terms_of_use_close_button);
        termsOfUseCloseButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        termsOfUseCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTermsOfUse(false);
            }
        });

        termsOfUseCloseButtonLabel = (TextView) view.findViewById(R.id.terms_of_use_close_button_label);
        termsOfUseCloseButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));


        termsOfUseScroll = (TextView) view.findViewById(R.id.digital_key_terms_of_use_scroll);

        termsOfUseScroll.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        termsOfUseScroll.setText(Html.fromHtml(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyDisclaimer()));
        // Lets the TextView scroll its own disclaimer text without an enclosing ScrollView.
        termsOfUseScroll.setMovementMethod(new ScrollingMovementMethod());

        emailLookupField = (EditText) emailLookupFieldHolder.findViewById(R.id.enter_email_lookup);

        if (reservationLookup != null){
            emailLookupField.setText(reservationLookup.getEmail());

            if (reservationLookup.getEmail() != null && reservationLookup.getEmail().length() > 0){
                termsOfUseCheckbox.setChecked(true);
                goToSuccess();
            }
            else{
                overlayLayout.setVisibility(View.GONE);
            }
        }
        else{
            overlayLayout.setVisibility(View.GONE);
        }

        // Syncs the continue button with the checkbox state, since the setChecked call above did
        // not fire the click listener.
        acceptTermsofUse(termsOfUseCheckbox);
        // The boolean result is ignored here. goToSuccess checks the same constraints again before
        // sending a request.
        mActivity.checkDigitalKeyConstraints();
    }

    private void goToSuccess(){
        String email = emailLookupField.getText().toString();

        // Validation comes before the constraint check and the progress dialog. An invalid entry
        // only shows an error and reveals the form so the user can correct it.
        if (!Utils.validEmail(email)) {
            Prompt.showDialog(getActivity(), getString(R.string.prompt_error), getString(R.string.prompt_invalid_email));
            overlayLayout.setVisibility(View.GONE);
            return;
        }

        // On failure it returns without showing progress or hiding the overlay.
        if(!mActivity.checkDigitalKeyConstraints()){
            return;
        }

        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));

        // Handles the email lookup response. Its success path may start a second, nested request
        // for device validation.
        final DefaultHttpCallback callback = new DefaultHttpCallback() {

            @Override
            public void onSuccess(final ModelResult result) {

                ReservationDetail data = (ReservationDetail) result.getObj();

                Progresser.close();

                // A non-null reservation is copied field by field into fresh lookup data and saved
                // before branching. The validation branch then reads it back through
                // GetExistingReservationLookup.
                if (data != null) {
                    // Save reservation and lookup data
                    ReservationLookupData reservationLookup = new ReservationLookupData();

                    reservationLookup.setFirstName(data.getFirstName());
                    reservationLookup.setLastName(data.getLastName());
                    reservationLookup.setConfirmationNumber(data.getConfirmationNumber());
                    reservationLookup.setDepartureDate(data.getDeparture());
                    reservationLookup.setEmail(data.getEmail());
                    reservationLookup.setPhone(data.getPhone());
                    reservationLookup.setRoomId(data.getRoomId());
                    reservationLookup.setRoomNumber(data.getRoomNumber());
                    reservationLookup.setIsDigitalKeyAdmin(data.getDigitalKeyStatus().getIsDigitalKeyAdmin());
                    reservationLookup.setDigitalKeyLiveCall(data.getDigitalKeyLiveCall());
                    reservationLookup.setDisplayedRoomNumber(data.getDisplayedRoomNumber());

                    Utils.saveReservationLookup(mActivity, reservationLookup);

                    Boolean deviceValidated = data.getDigitalKeyStatus().getDeviceHasValidated();

                    // An already validated device goes straight to the success screen. Otherwise
                    // the device must be validated first.
                    if (deviceValidated) {
                        mActivity.startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
                        overlayLayout.setVisibility(View.GONE);
                        Progresser.close();

                    } else {
                        // Progress was closed above, so it is reopened for the second request.
                        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
                        DigitalKeysAPI api = new DigitalKeysAPI(mActivity);

                        ReservationLookupData lookup = Utils.GetExistingReservationLookup(mActivity);

                        final DefaultHttpCallback callback = new DefaultHttpCallback() {

                            @Override
                            public void onSuccess(ModelResult result) {

                                Progresser.close();

                                DigitalKeyDeviceValidation data = (DigitalKeyDeviceValidation) result.getObj();

                                // There are three outcomes. Success opens the confirmation screen.
                                // A non-null failure shows the server's message. A null result
                                // shows a generic "Error". The overlay is hidden after each one.
                                if (data != null && data.getSuccess() == true) {
                                    mActivity.startFragment(DigitalKeyConfirmationFragment.newInstance(), "Confirmation", null, null, null);

                                } else if (data != null) {
                                    Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), data.getMessage());
                                } else {
                                    Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), "Error");
                                }

                                overlayLayout.setVisibility(View.GONE);

                            }
                        };

                        // Sends the saved reservation's confirmation number, last name and email,
                        // with "Email" as the lookup method. The stored MEMBER_REFERENCE value is
                        // passed as well.
                        api.sendDeviceValidation(lookup.getConfirmationNumber(), lookup.getLastName(), "Email", lookup.getDigitalKeyValidationType(), Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"), lookup.getEmail(), callback);
                    }
                } else {
                    overlayLayout.setVisibility(View.GONE);
                    Progresser.close();
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), "Error");
                }

            }

            // The failure body is first parsed as a JSON UserMessage. If parsing throws, the raw
            // text is wrapped in a new UserMessage so it can still be shown.
            @Override
            public void onFailure(int statusCode, String message) {
                Gson gson = new Gson();

                overlayLayout.setVisibility(View.GONE);
                UserMessage userMessage;

                try {
                    userMessage = gson.fromJson(message, UserMessage.class);
                } catch (Exception ex){
                    userMessage = new UserMessage();
                    userMessage.setUserMessage(message);
                }

                // Gson returns null for an empty body, and a parsed object may lack the text. Both
                // cases fall through to the generic "Error" dialog.
                if (userMessage != null && userMessage.getUserMessage() != null) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), userMessage.getUserMessage());
                } else {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), "Error");
                }
                Progresser.close();
            }
        };

        DigitalKeysAPI api = new DigitalKeysAPI(mActivity);
        // Only starts the request. Navigation and dialogs happen later in the callback above.
        api.validationReservationWithEmail(email, Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"), callback);
    }


    /**
     * Expects a CheckBox, because of the cast. Checked enables the continue button with the
     * configured colour, and unchecked disables it with a fixed light grey.
     */
    private void acceptTermsofUse(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox)view).isChecked();

        if (checked) {
            continueButton.setEnabled(true);
            continueButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        } else {
            continueButton.setEnabled(false);
            continueButton.setBackgroundColor(Color.parseColor("#D3D3D3"));
        }
    }

    /**
     * Shows or hides only the terms panel. The overlay and the continue button are left unchanged.
     */
    private  void toggleTermsOfUse(boolean show){
        if (show == true){
            termsOfUseHolder.setVisibility(View.VISIBLE);
        }
        else{
            termsOfUseHolder.setVisibility(View.GONE);
        }
    }



}
