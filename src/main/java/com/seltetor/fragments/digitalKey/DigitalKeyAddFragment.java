/*
 * Lets a guest share a reservation's digital key by email or SMS, or go on to revoke it.
 * onCreateView picks a default country from config, falling back to "US", builds the spinner's
 * country names, loads the stored reservation lookup, and then findViews styles and wires every
 * view. The country spinner's listener keeps phoneCode in step with the chosen country, and
 * goToSuccess turns the filled-in channel into a send-access-code request whose answer leads to
 * the success screen or a failure dialog. Both attach overloads must set mActivity before
 * onCreateView, since findViews and the country adapter use it.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.CountryOption;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceValidation;
import com.seltetor.models.DigitalKeys.DigitalKeySendAccessCodeRequest;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.util.ArrayList;
import java.util.List;

public class DigitalKeyAddFragment extends BaseFragment {

    public final static String Tag = "Add Key";

    @Override
    public String getScreenName() {
        return Tag;
    }

    /**
     * The empty Bundle means getArguments returns a Bundle rather than null.
     */
    public static DigitalKeyAddFragment newInstance() {
        DigitalKeyAddFragment fragment = new DigitalKeyAddFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    protected MainActivity mActivity;
    ReservationLookupData reservationLookup;

    private TextView addKeyHeading;
    private TextView addKeyInstructions;
    private RelativeLayout mainLayout;

    private EditText emailAddress;
    private LinearLayout sendEmailButton;
    private TextView sendEmailButtonIcon;
    private TextView sendEmailButtonLabel;

    private Spinner countrySelector;
    private EditText phoneNumber;
    private LinearLayout sendSmsButton;
    private TextView sendSmsButtonIcon;
    private TextView sendSmsButtonLabel;

    private LinearLayout revokeKeyButton;
    private TextView revokeKeyButtonIcon;
    private TextView revokeKeyButtonLabel;

    private String phoneCode;
    private List<CountryOption> countries;
    private ArrayList<String> countryOptions;
    private int defaultCountryIndex;

    private ScreenConfig screenConfig;

    /**
     * The Activity overload is the one older platform versions call; both overloads route to
     * _onAttach so mActivity is set either way.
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

    private void _onAttach(Context context) {
        // Needs a MainActivity host; any other activity throws ClassCastException here.
        mActivity = (MainActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.digital_key_add, null);

        String countryKey = "US";
        // A null or empty configured country keeps the "US" fallback.
        if(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyShareDefaultCountry() != null && SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyShareDefaultCountry().length() > 0) {
            countryKey = SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyShareDefaultCountry();
        }

        countries = SingleAppConfig.getInstance().getCountries();
        countryOptions = new ArrayList<>();
        // Names are added in the same order as countries, so a spinner position is also an index
        // into countries. If several entries match countryKey the last wins; with no match
        // defaultCountryIndex keeps its int default of 0, the first country. With [Canada "CA",
        // United States "US"] and key "US" the index is 1.
        for(int i = 0; i < countries.size(); i++) {
            countryOptions.add(countries.get(i).getName());
            if(countries.get(i).getCountryId().equals(countryKey)) {
                defaultCountryIndex = i;
            }
        }

        // goToSuccess takes the confirmation number and last name for the request from this
        // lookup.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        findViews(view);

        // Screen settings are applied to the activity's main layout fetched in findViews, not to
        // the inflated view.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "DigitalKeyAddFragment");

        return view;
    }

    private void findViews(View view) {
        mainLayout = mActivity.getMainLayout();

        addKeyHeading = view.findViewById(R.id.digital_key_add_heading);
        // Colors come from config keys, so restyling needs no layout change.
        addKeyHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        addKeyHeading.setText(R.string.digital_key_add_heading);

        addKeyInstructions = view.findViewById(R.id.digital_key_add_instructions);
        addKeyInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        addKeyInstructions.setText(R.string.digital_key_add_text);

        emailAddress = view.findViewById(R.id.digital_key_add_email);
        emailAddress.setHint(R.string.email_hint);
        sendEmailButton = view.findViewById(R.id.digital_key_add_sendEmail_button);
        sendEmailButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        // The email and SMS buttons share goToSuccess, which tells them apart by the clicked
        // view's id.
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSuccess(view);
            }
        });
        sendEmailButtonIcon = sendEmailButton.findViewById(R.id.digital_key_add_sendEmail_icon);
        sendEmailButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        // Html.fromHtml turns the numeric character reference into a single character used as the
        // button icon.
        sendEmailButtonIcon.setText(Html.fromHtml("&#xf6e8;"));
        sendEmailButtonLabel = sendEmailButton.findViewById(R.id.digital_key_add_sendEmail_label);
        sendEmailButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        sendEmailButtonLabel.setText(R.string.digital_key_add_by_email);

        countrySelector = view.findViewById(R.id.digital_key_add_select_country);
        // The listener is set before the adapter and the default selection, so choosing
        // defaultCountryIndex sets phoneCode without any user action.
        countrySelector.setOnItemSelectedListener(countrySelectListener);
        ArrayAdapter phoneCountryAdapter = new ArrayAdapter(mActivity, android.R.layout.simple_spinner_dropdown_item, countryOptions);
        phoneCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySelector.setAdapter(phoneCountryAdapter);
        countrySelector.setSelection(defaultCountryIndex);

        phoneNumber = view.findViewById(R.id.digital_key_add_phone);
        phoneNumber.setHint(R.string.phone);
        sendSmsButton = view.findViewById(R.id.digital_key_add_sendSms_button);
        sendSmsButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSuccess(view);
            }
        });
        sendSmsButtonIcon = sendSmsButton.findViewById(R.id.digital_key_add_sendSms_icon);
        sendSmsButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        sendSmsButtonIcon.setText(Html.fromHtml("&#xe0f7;"));
        sendSmsButtonLabel = sendSmsButton.findViewById(R.id.digital_key_add_sendSms_label);
        sendSmsButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        sendSmsButtonLabel.setText(R.string.digital_key_add_by_sms);

        revokeKeyButton = view.findViewById(R.id.digital_key_add_revokeKey_button);
        revokeKeyButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        revokeKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToRevoke();
            }
        });
        revokeKeyButtonIcon = revokeKeyButton.findViewById(R.id.digital_key_add_revokeKey_icon);
        revokeKeyButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        revokeKeyButtonIcon.setText(Html.fromHtml("&#xfd6a;"));
        revokeKeyButtonLabel = revokeKeyButton.findViewById(R.id.digital_key_add_revokeKey_label);
        revokeKeyButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        revokeKeyButtonLabel.setText(R.string.digital_key_revoke);
    }

    // Picks up the phone code of the country chosen in the selector
    AdapterView.OnItemSelectedListener countrySelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Matches by display name rather than position; with duplicate names the last match
            // supplies the code, and with no match phoneCode keeps its previous value.
            String selectedOption = adapterView.getItemAtPosition(i).toString();
            for(int j = 0; j < countries.size(); j++ ) {
                if(countries.get(j).getName().equals(selectedOption)) {
                    phoneCode = countries.get(j).getPhoneCodes();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    private void goToSuccess(View view) {
        String validationType = "Email";
        // Any view other than the SMS button is treated as the email channel.
        if(view.getId() == R.id.digital_key_add_sendSms_button) {
            validationType = "Sms";
        }

        // The request is sent only when the chosen channel's field is non-empty; otherwise the
        // click does nothing and shows no message.
        if((validationType.equals("Email") && emailAddress.getText().length() > 0) ||
                (validationType.equals("Sms") && phoneNumber.getText().length() > 0)) {

            String sharePhoneNumber = "";
            if(validationType.equals("Sms")) {
                // The country code is prefixed to the typed number: code "44" and "7000000" give
                // "447000000".
                sharePhoneNumber = this.phoneCode + phoneNumber.getText();
            }

            DigitalKeySendAccessCodeRequest sendAccessDetails = new DigitalKeySendAccessCodeRequest();
            sendAccessDetails.setConfirmationNumber(reservationLookup.getConfirmationNumber());
            sendAccessDetails.setLastName(reservationLookup.getLastName());
            sendAccessDetails.setValidationType(validationType);
            sendAccessDetails.setValidationPermission("Standard");
            // The email field is sent for both channels; concatenating "" turns the Editable into
            // a String.
            sendAccessDetails.setEmailAddress(emailAddress.getText() + "");
            sendAccessDetails.setPhoneNumber(sharePhoneNumber);

            DigitalKeysAPI api = new DigitalKeysAPI(mActivity);
            // The progress dialog opens before the call and closes in onSuccess.
            Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
            api.sendAccessCode(sendAccessDetails, new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    DigitalKeyDeviceValidation digitalKeyDeviceValidationResult = (DigitalKeyDeviceValidation) result.getObj();
                    Progresser.close();

                    // Three outcomes: success opens the success fragment, a failure carrying a
                    // message shows that message, and anything else shows the generic validation
                    // error.
                    if(digitalKeyDeviceValidationResult != null && digitalKeyDeviceValidationResult.getSuccess()) {
                        mActivity.startFragment(DigitalKeyAddSuccessFragment.newInstance(), "Key Success", null, null, null);
                    } else if(digitalKeyDeviceValidationResult != null && digitalKeyDeviceValidationResult.getMessage() != null && digitalKeyDeviceValidationResult.getMessage().length() > 0) {
                        Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), digitalKeyDeviceValidationResult.getMessage());
                    } else {
                        Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), getResources().getString(R.string.digital_key_validation_error));
                    }
                }
            });
        }


    }

    private void goToRevoke() {
        // Opens the revoke screen under the tag "Revoke Key", with the remaining arguments left
        // null.
        mActivity.startFragment(DigitalKeyRevokeFragment.newInstance(), "Revoke Key", null, null, null);
    }
}
