/*
 * Lets the user enter a confirmation code and submits it through DigitalKeysAPI to confirm the
 * device for a digital key. onCreateView loads the stored reservation lookup before building
 * views, because findViews uses its email and phone to decide which of the change-method and
 * change-email buttons show and whether the instructions include a masked email. When confirmation
 * succeeds, the lookup is marked as digital key admin and saved, and the user moves to the help or
 * success screen. If no room is assigned, a dialog offers to call the property instead. The other
 * buttons resend the code, pop back a screen, or clear the lookup and navigate to the digital key
 * path.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

public class DigitalKeyConfirmationFragment extends BaseFragment {

    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Confirmation";

    //region Fields

    ReservationLookupData reservationLookup;

    private ScreenConfig screenConfig;

    //region Top Main Layout
    private RelativeLayout mainLayout;
    //endregion Top Main Layout

    //region Components
    private TextView confirmationHeading;
    private TextView confirmationInstructions;

    private LinearLayout confirmationCodeFieldHolder;
    private TextView confirmationCodeFieldIcon;
    private EditText confirmationCodeField;

    private LinearLayout continueButton;
    private TextView continueButtonLabel;

    private LinearLayout sendAgainButton;
    private TextView sendAgainButtonLabel;

    private LinearLayout changeMethodButton;
    private TextView changeMethodButtonLabel;

    private LinearLayout changeEmailButton;
    private TextView changeEmailButtonLabel;
    //endregion Components


    //endregion Fields

    @Override public String getScreenName() {return Tag; }

    /**
     * default constructor.
     */
    public DigitalKeyConfirmationFragment() {}

    /**
     * Creates the fragment with an empty argument Bundle; every value it needs comes from the
     * stored lookup instead.
     */
    public static DigitalKeyConfirmationFragment newInstance(){
        DigitalKeyConfirmationFragment fragment = new DigitalKeyConfirmationFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Host activity, set in _onAttach. It is used for strings, shared storage, the API client and
     * navigation, so it must be set before onCreateView.
     */
    protected MainActivity mActivity;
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
        // The cast throws ClassCastException if the host is not a MainActivity.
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
        View view = inflater.inflate(R.layout.digital_key_confirmation, null);

        // Must run before findViews, which reads this lookup's email and phone.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        //Find All Components
        findViews(view);

        // mainLayout is assigned inside findViews, so this call must follow it.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "DigitalKeyConfirmationFragment");

        return view;
    }

    private void findViews(View view){

        //region Top Main Layout
        mainLayout = mActivity.getMainLayout();
        //endregion Top Main Layout

        confirmationHeading = (TextView) view.findViewById(R.id.digital_key_confirmation_heading);
        confirmationHeading.setText(R.string.confirm_your_identity);
        confirmationHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        confirmationInstructions = (TextView) view.findViewById(R.id.digital_key_confirmation_instructions);
        // The format placeholder is filled with an empty string here. In email lookup mode the
        // branch below replaces this text with one that fills it.
        confirmationInstructions.setText(String.format(mActivity.getString(R.string.digital_key_confirmation_text), ""));
        confirmationInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        confirmationCodeFieldHolder = (LinearLayout) view.findViewById(R.id.enter_confirmation_code_holder);

        confirmationCodeFieldIcon = (TextView) confirmationCodeFieldHolder.findViewById(R.id.enter_confirmation_code_icon);
        confirmationCodeFieldIcon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        confirmationCodeFieldIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));
        // The icon is one character written as an HTML numeric entity, which Html.fromHtml turns
        // into text.
        confirmationCodeFieldIcon.setText(Html.fromHtml("&#xfd5e;"));

        // The typed code is read only when continue is pressed, in goToSuccess.
        confirmationCodeField = (EditText) confirmationCodeFieldHolder.findViewById(R.id.enter_confirmation_code);

        continueButton = (LinearLayout) view.findViewById(R.id.digital_key_confirm_continue_button);
        continueButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSuccess();
            }
        });

        continueButtonLabel = (TextView) view.findViewById(R.id.digital_key_confirm_continue_button_label);
        continueButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        continueButtonLabel.setText(R.string.finalize_and_continue);

        sendAgainButton = (LinearLayout) view.findViewById(R.id.digital_key_confirm_sendAgain_button);
        // The three secondary actions use the toolbar colour keys, not the common button keys used
        // by continue.
        sendAgainButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
        sendAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAgain();
            }
        });

        sendAgainButtonLabel = (TextView) view.findViewById(R.id.digital_key_confirm_sendAgain_button_label);
        sendAgainButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_label_text"));
        sendAgainButtonLabel.setText(R.string.digital_key_send_again);

        changeMethodButton = (LinearLayout) view.findViewById(R.id.digital_key_confirm_changeMethod_button);
        changeMethodButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
        changeMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeValidationMethod();
            }
        });

        changeMethodButtonLabel = (TextView) view.findViewById(R.id.digital_key_confirm_changeMethod_button_label);
        changeMethodButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_label_text"));
        changeMethodButtonLabel.setText(R.string.digital_key_change_validation_method);

        changeEmailButton = (LinearLayout) view.findViewById(R.id.digital_key_confirm_changeEmail_button);
        changeEmailButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeEmailAddress();
            }
        });

        changeEmailButtonLabel = (TextView) view.findViewById(R.id.digital_key_confirm_changeEmail_button_label);
        // Only a colour is set on this label here; no text is assigned in this class.
        changeEmailButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_label_text"));

        // If as per config, find by email as key
        if(SingleAppConfig.getInstance().getDigitalKeyConfig().getLookupKeyByEmail()) {
            // In email lookup mode only the change-email button is made visible. In the other
            // modes changeEmailButton keeps its inflated visibility.
            changeMethodButton.setVisibility(View.GONE);
            changeEmailButton.setVisibility(View.VISIBLE);

            // Show the masked email address in the instructions
            confirmationInstructions.setText(String.format(mActivity.getString(R.string.digital_key_confirmation_text),
                    " " + String.format(mActivity.getString(R.string.digital_key_confirmation_helper_text),
                            reservationLookup.getEmail().replaceAll("(?<=.{1}).(?=.*@)","*"))));
        } else if (reservationLookup.getPhone() != null && reservationLookup.getPhone().length() != 0){
            // Changing method needs both a phone and an email
            if(reservationLookup.getEmail() != null && reservationLookup.getEmail().length() != 0) {

            } else {
                // A phone is present but the email is null or empty.
                changeMethodButton.setVisibility(View.GONE);
            }
        } else {
            // The lookup has no phone, so change-method is hidden whatever the email holds.
            changeMethodButton.setVisibility(View.GONE);
        }

    }

    /**
     * Sends the confirmation number, the typed code, the stored "MEMBER_REFERENCE" value and the
     * email to confirmDeviceValidation. All result handling happens in the callback.
     */
    private void goToSuccess() {
        DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(mActivity);

        // The progress dialog is closed in onSuccess before any result is shown. Only onSuccess is
        // overridden here, so every other callback keeps DefaultHttpCallback's behaviour.
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                // A null result object skips the success path and shows the generic "Error" dialog
                // below.
                DigitalKeyDeviceValidation model = (DigitalKeyDeviceValidation) result.getObj();
                Progresser.close();

                // Demo confirmation numbers always succeed
                checkDemoConfirmation(model);

                if (model != null) {
                    if (model.getSuccess() == true) {

                        // Check that user has room assigned to reservation
                        if (SingleAppConfig.getInstance().getDigitalKeyConfig().getLookupKeyByEmail() || reservationLookup.getRoomId() > 0 || SingleAppConfig.getInstance().getDigitalKeyConfig().getUseWalletKey()) {
                            // The admin flag is saved before the next screen opens, so the stored
                            // lookup already reflects the confirmation.
                            reservationLookup.setIsDigitalKeyAdmin(true);
                            Utils.saveReservationLookup(mActivity ,reservationLookup);

                            //Show Help Screen Depending on Config and not skipping
                            if(SingleAppConfig.getInstance().getDigitalKeyConfig().getShowInstructionsScreenBeforeConfirmation() == true && Utils.getSharePersistentBoolean(mActivity, "DIGITAL_KEY_SKIP_INSTRUCTIONS") != true)
                            {
                                // The help screen opens only when the config asks for it and the
                                // "DIGITAL_KEY_SKIP_INSTRUCTIONS" preference is not true.
                                // Otherwise the success screen opens with true.
                                mActivity.startFragment(DigitalKeyUnlockHelpFragment.newInstance(), "Help", null, null, null);

                            }
                            else
                            {
                                mActivity.startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
                            }

                        }
                        else {
                            // DIALOG MESSAGE
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);

                            // The property phone is read from shared storage under
                            // "PROPERTY_PHONE". It is used in this message, which goes through
                            // Html.fromHtml, and again in the dial intent.
                            String message = "This reservation does not yet have a room assigned to it. Please check with the front-desk or call the property at " + Utils.getSharePersistent(mActivity, "PROPERTY_PHONE");

                            builder.setTitle(getString(R.string.digital_key_alert_title))
                                    .setMessage(Html.fromHtml(message))
                                    .setPositiveButton(R.string.call_now, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // ACTION_DIAL only opens the dialler with the number
                                            // filled in. If no app handles it, the exception is
                                            // caught and the tap does nothing.
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Utils.getSharePersistent(mActivity, "PROPERTY_PHONE")));
                                            try {
                                                mActivity.startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert);
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }

                    } else {
                        // For a failed validation, the server's message is shown as received.
                        Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), model.getMessage());
                    }
                } else {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), "Error");
                }
            }
        };
        // The code is sent exactly as typed, including an empty string, with no local check first.
        digitalKeysAPI.confirmDeviceValidation(reservationLookup.getConfirmationNumber(), confirmationCodeField.getText().toString(), Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"), reservationLookup.getEmail(), callback);
        return;
    }

    /**
     * Sets success with an empty message when the confirmation number equals one of three fixed
     * strings. It runs before the null check in onSuccess, so an exception from a null model or
     * null confirmation number is caught and the model is left unchanged.
     */
    private void checkDemoConfirmation(DigitalKeyDeviceValidation model) {
        try {
            if(reservationLookup.getConfirmationNumber().equals("0000000000") || reservationLookup.getConfirmationNumber().equals("123456789") || reservationLookup.getConfirmationNumber().equals("1111122222")) {
                model.setSuccess(true);
                model.setMessage("");
            }
        }
        catch(Exception e) {

        }
    }

    /**
     * Asks the server to resend the validation code using the lookup's stored validation type,
     * then reports the result in a dialog.
     */
    private void sendAgain() {
        // A type of 0 maps to "Email"; any other value, negative ones included, maps to "Sms".
        String validationMethod = (reservationLookup.getDigitalKeyValidationType() == 0) ? "Email" : "Sms";

        if (validationMethod.length() > 0) {
            DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(mActivity);

            Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
            DefaultHttpCallback callback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    DigitalKeyDeviceValidation model = (DigitalKeyDeviceValidation) result.getObj();
                    Progresser.close();
                    if (model != null) {
                        if (model.getSuccess() == true) {

                            Prompt.showDialog(getActivity(), getString(R.string.prompt_success), getResources().getString(R.string.digital_key_validation_success));
                        } else {

                            // Falls back to the generic validation error text when the server
                            // message is null or empty.
                            if(model != null && model.getMessage() != null && model.getMessage().length() > 0) {
                                Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), model.getMessage());
                            }
                            else
                            {
                                Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), getResources().getString(R.string.digital_key_validation_error));
                            }
                        }
                    } else {
                        Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), getResources().getString(R.string.digital_key_validation_error));

                    }
                }
            };

            // Passes both the method name and the raw validation type, together with last name,
            // member reference and email from the lookup and shared storage.
            digitalKeysAPI.sendDeviceValidation(reservationLookup.getConfirmationNumber(), reservationLookup.getLastName(), validationMethod, reservationLookup.getDigitalKeyValidationType(), Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"), reservationLookup.getEmail(), callback);
        }
        return;
    }

    private void changeValidationMethod()
    {
        // Returns to the previous back-stack entry and leaves the stored lookup unchanged.
        mActivity.popBackStack();
    }

    private void changeEmailAddress()
    {
        // Clear the stored reservation lookup
        ReservationLookupData emptyReservationLookup = new ReservationLookupData();
        // Saving a fresh ReservationLookupData replaces the stored lookup, including the email
        // that the masked instructions showed.
        Utils.saveReservationLookup(mActivity ,emptyReservationLookup);

        // Move back to key fragment
        MenuItem menu = new MenuItem();
        final String digitalKeyPath = "/digitalKey";
        menu.setLinkTarget(digitalKeyPath);
        // Reaches the digital key entry by its "/digitalKey" link target through
        // mActivity.navigate, not by popping the back stack.
        mActivity.navigate(menu);
    }
}
