/*
 * Shows a screen where the guest picks how to confirm their identity for a digital key, by email
 * or by text message, using the reservation lookup saved earlier. When the view is built, the
 * saved lookup decides which contact options appear, masked, and which instructions are shown.
 * Tapping an option stores the chosen method in the lookup, saves it back, and sends a device
 * validation request. A successful reply opens the confirmation screen; otherwise a failure dialog
 * is shown. The host activity must be a MainActivity, because it supplies the main layout,
 * fragment navigation and stored values.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.seltetor.listeners.OnCallListener;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

public class DigitalKeyValidationFragment extends BaseFragment {

    /**
     * Returned by getScreenName as this screen's name.
     */
    public final static String Tag = "Validation";
    /**
     * Set in _onAttach before any view is built, so findViews, the click handlers and the API
     * callback can use it.
     */
    protected MainActivity mActivity;

    private RelativeLayout mainLayout;

    private TextView validationHeading;
    private TextView validationInstructions;
    private TextView validationEmailAddress;
    private LinearLayout validationEmailButton;
    private TextView validationEmailButtonIcon;
    private TextView validationEmailButtonLabel;
    private TextView validationPhoneNumber;
    private LinearLayout validationPhoneNumberButton;
    private TextView validationPhoneNumberButtonIcon;
    private TextView validationPhoneNumberButtonLabel;

    private ScreenConfig screenConfig;

    /**
     * Loaded in onCreateView, edited by goToConfirmation, and saved back before each validation
     * request.
     */
    ReservationLookupData reservationLookup;

    @Override
    public String getScreenName() {
        return Tag;
    }

    public static DigitalKeyValidationFragment newInstance() {
        DigitalKeyValidationFragment fragment = new DigitalKeyValidationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The Activity and Context overloads both route to _onAttach, so mActivity is set whichever
     * one the platform calls.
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
     * The cast throws ClassCastException if the host activity is not a MainActivity.
     */
    private void _onAttach(Context context) {
        this.mActivity = ((MainActivity) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.digital_key_validation, null);

        // Must run before findViews, which reads the email and phone from this lookup to decide
        // what to show.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        findViews(v);

        // Runs after findViews because findViews is what assigns mainLayout from the activity.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "DigitalKeyValidationFragment");

        return v;
    }

    /**
     * Binds the views, applies colours from SingleAppConfig, and wires both buttons to
     * goToConfirmation. It then shows only the contact methods the reservation has. A null or
     * empty email or phone leaves its text and button without the VISIBLE call made here.
     */
    private void findViews(View v) {
        mainLayout = mActivity.getMainLayout();

        validationHeading = (TextView) v.findViewById(R.id.digital_key_validation_heading);
        validationHeading.setText(R.string.confirm_your_identity);
        validationHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        validationInstructions = (TextView) v.findViewById(R.id.digital_key_validation_instructions);
        validationInstructions.setText(R.string.digital_key_confirmation_validate);
        validationInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        // Validation Email
        validationEmailAddress = (TextView) v.findViewById(R.id.digital_key_validation_email_address);
        validationEmailAddress.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        validationEmailButton = (LinearLayout) v.findViewById(R.id.validate_by_email_button);
        validationEmailButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        validationEmailButtonIcon = (TextView) v.findViewById(R.id.validate_by_email_button_icon);
        validationEmailButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        validationEmailButtonIcon.setText(Html.fromHtml("&#xf6e8;"));

        validationEmailButtonLabel = (TextView) v.findViewById(R.id.validate_by_email_button_label);
        validationEmailButtonLabel.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        validationEmailButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        validationEmailButtonLabel.setText(R.string.by_email_address);

        // Both buttons share goToConfirmation, which tells them apart by the clicked view's id.
        validationEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToConfirmation(v);
            }
        });

        // Validation SMS
        validationPhoneNumber = (TextView) v.findViewById(R.id.digital_key_validation_phone);
        validationPhoneNumber.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        validationPhoneNumberButton = (LinearLayout) v.findViewById(R.id.validate_by_phone_button);
        validationPhoneNumberButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        validationPhoneNumberButtonIcon = (TextView) v.findViewById(R.id.validate_by_phone_button_icon);
        validationPhoneNumberButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        validationPhoneNumberButtonIcon.setText(Html.fromHtml("&#xe0f7;"));

        validationPhoneNumberButtonLabel = (TextView) v.findViewById(R.id.validate_by_phone_button_label);
        validationPhoneNumberButtonLabel.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        validationPhoneNumberButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        validationPhoneNumberButtonLabel.setText(R.string.by_text_message);

        validationPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToConfirmation(v);
            }
        });

        if (reservationLookup.getEmail() != null && reservationLookup.getEmail().length() > 0) {
            String maskedEmail = reservationLookup.getEmail().replaceAll("(?<=.{1}).(?=.*@)", "*");
            validationEmailAddress.setText(maskedEmail);
            validationEmailAddress.setVisibility(View.VISIBLE);
            validationEmailButton.setVisibility(View.VISIBLE);
        }
        if (reservationLookup.getPhone() != null && reservationLookup.getPhone().length() > 0) {
            // Masks each digit that has at least four more digits after it, ignoring separators,
            // so only the last four digits show. For example, 555-123-4567 becomes ***-***-4567.
            String masked = reservationLookup.getPhone().replaceAll("\\d(?=(?:\\D*\\d){4})", "*");
            validationPhoneNumber.setText(masked);
            validationPhoneNumber.setVisibility(View.VISIBLE);
            validationPhoneNumberButton.setVisibility(View.VISIBLE);
        }

        // With neither email nor phone, showAlert replaces the instructions. With exactly one of
        // them, the instructions switch to the single-method wording.
        if ((reservationLookup.getEmail() == null || reservationLookup.getEmail().length() == 0)
                && (reservationLookup.getPhone() == null || reservationLookup.getPhone().length() == 0)) {
                    showAlert();
        } else if((reservationLookup.getEmail() == null || reservationLookup.getEmail().length() == 0)
                || (reservationLookup.getPhone() == null || reservationLookup.getPhone().length() == 0)) {
            validationInstructions.setText(R.string.digital_key_confirmation_validate_single);
        }
    }

    /**
     * Replaces the instructions with a message that contains the stored property phone number. It
     * also makes the text tappable, opening an OK/Cancel prompt whose OnCallListener receives that
     * number.
     */
    private void showAlert() {
        new AlertDialog.Builder(mActivity,
        android.R.style.Theme_Material_Dialog_Alert);
        String roomPhone = "<a href=\"tel:%@\">" + Utils.getSharePersistent(mActivity, "PROPERTY_PHONE") + "</a>";
        // Each %@ in the localized string is replaced with the link markup, and Html.fromHtml then
        // renders it.
        String alertString = getResources().getString(R.string.digital_key_no_email_and_phone).replaceAll("%@", roomPhone);
        validationInstructions.setText(Html.fromHtml(alertString));
        validationInstructions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Prompt.showOkCancelDialog(mActivity, getString(R.string.prompt_confirmation),
                        "Call " + Utils.getSharePersistent(mActivity, "PROPERTY_PHONE"),
                        new OnCallListener(mActivity, Utils.getSharePersistent(mActivity, "PROPERTY_PHONE")));
            }
        });
    }

    /**
     * Any view other than the email button is treated as SMS, so type 1 is also the fallback for
     * any future button wired here.
     */
    private void goToConfirmation(View v) {
        String validationMethod;
        if (v.getId() == R.id.validate_by_email_button) {
            //Email
            reservationLookup.setDigitalKeyValidationType(0);
            validationMethod = "Email";
        } else {
            //SMS
            reservationLookup.setDigitalKeyValidationType(1);
            validationMethod = "Sms";
        }

        // The chosen validation type is saved before the request, so it is kept even if the
        // request fails.
        Utils.saveReservationLookup(mActivity, reservationLookup);

        // The progress dialog is closed in both onSuccess and onFailure, so it does not stay open
        // after the call ends.
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));

        DigitalKeysAPI api = new DigitalKeysAPI(mActivity);

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                DigitalKeyDeviceValidation validation = (DigitalKeyDeviceValidation) result.getObj();
                Progresser.close();
                // The confirmation screen is opened only when the reply object exists and reports
                // success. A missing object falls through to the generic "Error" dialog.
                if (validation != null && validation.getSuccess()) {
                    mActivity.startFragment(DigitalKeyConfirmationFragment.newInstance(), "Confirmation", null, null, null);
                } else if (!isAdded()) {
                    return;
                } else if(validation != null) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), validation.getMessage());
                } else {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), "Error");
                }
            }

            @Override
            public void onFailure(int errorCode, String errorDesc) {
                Progresser.close();
            }
        };

        // Sends both the method name and its numeric type, plus the stored member reference. The
        // lookup's email is sent whichever method was chosen.
        api.sendDeviceValidation(reservationLookup.getConfirmationNumber(),
                reservationLookup.getLastName(),
                validationMethod,
                reservationLookup.getDigitalKeyValidationType(),
                Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"),
                reservationLookup.getEmail(),
                callback);

    }
}
