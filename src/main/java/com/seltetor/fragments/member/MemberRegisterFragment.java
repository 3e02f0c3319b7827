/*
 * A member sign-up form that loads title and country choices from the members service, collects
 * the member's details and submits them as a registration request. getData fetches the member
 * config, and setUpSpinnerData fills the title and country spinners from it. Picking a country
 * rebuilds the state spinner from that country's states. The spinner listeners and the date picker
 * write the chosen values into the fields title, country, state and dateOfBirth, which
 * validateData and register read later. On a successful registration the returned member is saved
 * and the host activity is switched to the home screen.
 */
package com.seltetor.fragments.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.models.CountryOption;
import com.seltetor.models.MemberConfig;
import com.seltetor.models.MemberConfigResult;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MemberRegisterRequest;
import com.seltetor.models.StateOption;
import com.seltetor.models.TitleOption;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MemberRegisterFragment extends BaseFragment {

    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Member Register";

    @Override
    public String getScreenName() {
        return Tag;
    }

    // Data members
    private MemberConfig memberConfig;
    /**
     * Reset by validateData and set to the first failing check's message; showAlert displays
     * whatever it holds, so it must run after validateData.
     */
    private String validationMessage;

    /**
     * Holds the country's display name as shown in the spinner, not its id, and is sent as-is in
     * the request.
     */
    private String country;
    /**
     * Holds the state's abbreviation, or "N/A" when the selected country lists no states, so the
     * state check in validateData then passes.
     */
    private String state;
    /**
     * Stays null until the user picks a date, which makes validateData fail with the Date of Birth
     * message.
     */
    private String dateOfBirth;
    /**
     * Holds the title option's description text; validateData does not check it.
     */
    private String title;
    /**
     * Kept so setUpStateOptions can map a country spinner position back to its CountryOption; the
     * spinner list is built in this same order.
     */
    private List<CountryOption> countries;
    /**
     * Created in onCreateView and used by dateOfBirthListener, so dates are always stored and
     * shown as month/day/year.
     */
    private DateFormat dateFormatter;
    /**
     * Set in onAttach, which Android calls before onCreateView, so the window and adapter calls
     * below can use it.
     */
    protected Activity mActivity;

    private TextView titleLabel;
    private TextView firstNameLabel;
    private TextView lastNameLabel;
    private TextView addressLabel;
    private TextView address2Label;
    private TextView countryLabel;
    private TextView postalCodeLabel;
    private TextView cityLabel;
    private TextView stateLabel;
    private TextView emailLabel;
    private TextView phoneLabel;
    private TextView phone2Label;
    private TextView faxLabel;
    private TextView dateOfBirthLabel;
    private TextView prevConfNumLabel;
    private TextView companyLabel;
    private TextView passwordLabel;
    private TextView confirmPasswordLabel;

    private EditText firstNameText;
    private EditText lastNameText;
    private EditText addressText;
    private EditText address2Text;
    private EditText postalCodeText;
    private EditText cityText;
    private EditText emailText;
    private EditText phoneText;
    private EditText phone2Text;
    private EditText faxText;
    private EditText prevConfNumText;
    private EditText companyText;
    private EditText passwordText;
    private EditText confirmPasswordText;

    private Button dateOfBirthButton;
    private Button registerButton;

    private Spinner titleSpinner;
    private Spinner countrySpinner;
    private Spinner stateSpinner;

    private ScrollView scrollView;

    /**
     * Stores the picked date both in dateOfBirth and as the button's caption, so the user sees
     * what will be sent.
     */
    DatePickerDialog.OnDateSetListener dateOfBirthListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            Calendar cal = Calendar.getInstance();
            // The picker's month is zero-based like Calendar's, so it is passed straight through:
            // picking 5 March 1990 gives month 2 and formats as "03/05/1990". Only the date part
            // reaches the formatter.
            cal.set(year, month, day, 0, 0);

            dateOfBirth = dateFormatter.format(cal.getTime());
            dateOfBirthButton.setText(dateOfBirth);
        }
    };

    // Spinner listeners
    AdapterView.OnItemSelectedListener titleSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner's item is the description string, so toString gives the title text
            // itself.
            title = parent.getItemAtPosition(position).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }


    };
    AdapterView.OnItemSelectedListener countrySpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Besides storing the name, the position is handed to setUpStateOptions, which indexes
            // countries with it; this works because countryList and countries share one order.
            country = parent.getItemAtPosition(position).toString();
            // Setup State Spinner with country selection
            setUpStateOptions(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }


    };
    AdapterView.OnItemSelectedListener stateSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The items are state abbreviations, or the single "N/A" placeholder.
            state = parent.getItemAtPosition(position).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }


    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Resize mode shrinks the window when the keyboard opens, so the scroll view can still
        // reach the lower fields.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Must exist before any date is picked, since dateOfBirthListener formats with it.
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy");

        View root = inflater.inflate(R.layout.member_register, container, false);
        scrollView = (ScrollView) root.findViewById(R.id.member_register_scroll_view);
        // Binds every widget and listener; the spinner fields set here must exist before
        // setUpSpinnerData fills them.
        setUpUi(root);

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the activity for use as context and, in register, as a MainActivity.
        this.mActivity = activity;
    }

    @Override
    protected void getData() {
        // Shows a progress dialog and asks the members API for the form's config; the spinners
        // stay empty until the response arrives.
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
        MembersAPI api = new MembersAPI(mActivity);
        api.memberConfig(false, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                MemberConfigResult result = (MemberConfigResult) modelResult.getObj();
                // The model object is cast to MemberConfigResult, so the API is expected to return
                // that type for this call.
                memberConfig = result.getMemberConfig();

                // Fills the spinners first and only then closes the progress dialog.
                setUpSpinnerData();
                Progresser.close();
            }
            @Override
            public void onFailure(int httpCode, String errorMessage) {
                // Failure handling is left to DefaultHttpCallback; the spinners are not filled in
                // this case.
                super.onFailure(httpCode, errorMessage);
            }
        });
    }

    /**
     * Turns the config's title and country options into string adapters. Either spinner is left
     * untouched when its option list is null.
     */
    private void setUpSpinnerData() {
        // Set up spinners
        List<TitleOption> titles = memberConfig.getTitleOptions();
        // Stored in the field because setUpStateOptions needs it whenever a country is selected.
        countries = memberConfig.getCountryOptions();

        // Setup lists for Title/Country
        List<String> titleList = new ArrayList<>();
        List<String> countryList = new ArrayList<>();
        // Fill with member config results
        int defaultUS = 0;

        if (titles != null) {
            for (int i = 0; i < titles.size(); i++) {
                String title = titles.get(i).getDescription();
                titleList.add(title);
            }
            // The same dropdown layout is used for both the closed spinner and its drop-down list.
            ArrayAdapter<String> aa1 = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, titleList);
            aa1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Bind the list data to the spinner
            titleSpinner.setAdapter(aa1);

        }

        if (countries != null) {
            for (int i = 0; i < countries.size(); i++) {
                String country = countries.get(i).getName();
                countryList.add(country);
                // Picks out the entry whose id is "US". With countries CA, US and MX in that
                // order, defaultUS becomes 1. If none matches, it stays 0 and the first country is
                // preselected; if several match, the last one wins.
                if (countries.get(i).getCountryId().equals("US")) {
                    defaultUS = i;
                }
            }
            ArrayAdapter<String> aa2 = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, countryList);
            aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Bind the list data to the spinner
            countrySpinner.setAdapter(aa2);
            // Selecting a country triggers countrySpinnerListener, which sets country and builds
            // the state spinner, so the state list matches the default country without any user
            // action.
            countrySpinner.setSelection(defaultUS);

        }
    }

    /**
     * Opens the picker at today's date; the chosen date comes back through dateOfBirthListener.
     */
    private void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateOfBirthListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }


    /**
     * The parameter is a position in countries, not a country id, and countries must already be
     * loaded by setUpSpinnerData.
     */
    private void setUpStateOptions(int country) {
        // Get State spinner data for country selected
        CountryOption countryOption = countries.get(country);

        // Setup lists for State
        List<String> stateList = new ArrayList<>();

        List<StateOption> states;

        // Fill with the country's states
        if (countryOption.getStates() != null && countryOption.getStates().size() > 0) {
            // Shows abbreviations, so the state field ends up holding an abbreviation rather than
            // a full name.
            states = countryOption.getStates();
            for (int i = 0; i < states.size(); i++) {
                String state = states.get(i).getAbbreviation();
                stateList.add(state);
            }
        } else {
            // A null or empty state list becomes a single "N/A" entry, so the spinner always has
            // something to select and state is never left empty.
            stateList.add("N/A");
        }

        // A new adapter replaces the old one on each country change, which drops the previous
        // country's state choices.
        ArrayAdapter<String> aa = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, stateList);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Bind the list data to the spinner
        stateSpinner.setAdapter(aa);
    }


    /**
     * Binds each widget from the inflated layout, colours and captions the labels and buttons from
     * SingleAppConfig and code strings, and wires the spinner and button listeners.
     */
    private void setUpUi(View root) {
        // Initialize widgets
        titleLabel = (TextView) root.findViewById(R.id.member_register_title_label);
        // Every label uses the "body_content" colour from the app config, and its caption is set
        // here in code.
        titleLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        titleLabel.setText("Title");
        firstNameLabel = (TextView) root.findViewById(R.id.member_register_firstName_label);
        firstNameLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        firstNameLabel.setText("First Name");
        lastNameLabel = (TextView) root.findViewById(R.id.member_register_lastName_label);
        lastNameLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        lastNameLabel.setText("Last Name");
        addressLabel = (TextView) root.findViewById(R.id.member_register_address_label);
        addressLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        addressLabel.setText("Address 1");
        address2Label = (TextView) root.findViewById(R.id.member_register_address2_label);
        address2Label.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        address2Label.setText("Address 2");
        countryLabel = (TextView) root.findViewById(R.id.member_register_country_label);
        countryLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        countryLabel.setText("Country");
        postalCodeLabel = (TextView) root.findViewById(R.id.member_register_postalCode_label);
        postalCodeLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        postalCodeLabel.setText("Postal Code");
        cityLabel = (TextView) root.findViewById(R.id.member_register_city_label);
        cityLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        cityLabel.setText("City");
        stateLabel = (TextView) root.findViewById(R.id.member_register_state_label);
        stateLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        stateLabel.setText("State");
        emailLabel = (TextView) root.findViewById(R.id.member_register_email_label);
        emailLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        emailLabel.setText("Email");
        phoneLabel = (TextView) root.findViewById(R.id.member_register_phone_label);
        phoneLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        phoneLabel.setText("Phone");
        phone2Label = (TextView) root.findViewById(R.id.member_register_phone2_label);
        phone2Label.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        phone2Label.setText("Phone 2");
        faxLabel = (TextView) root.findViewById(R.id.member_register_fax_label);
        faxLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        faxLabel.setText("Fax");
        dateOfBirthLabel = (TextView) root.findViewById(R.id.member_register_dateOfBirth_label);
        dateOfBirthLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        dateOfBirthLabel.setText("Date of Birth");
        prevConfNumLabel = (TextView) root.findViewById(R.id.member_register_prevConfNum_label);
        prevConfNumLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        prevConfNumLabel.setText("Previous Confirmation Number (Optional)");
        companyLabel = (TextView) root.findViewById(R.id.member_register_company_label);
        companyLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        companyLabel.setText("Company");
        passwordLabel = (TextView) root.findViewById(R.id.member_register_password_label);
        passwordLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        passwordLabel.setText("Password");
        confirmPasswordLabel = (TextView) root.findViewById(R.id.member_register_confirmPassword_label);
        confirmPasswordLabel.setTextColor(SingleAppConfig
                .getInstance()
                .colorForKey("body_content"));
        confirmPasswordLabel.setText("Confirm Password");

        // Listeners are attached before any adapter exists; they start firing once
        // setUpSpinnerData and setUpStateOptions bind data.
        titleSpinner = (Spinner) root.findViewById(R.id.member_register_title_spinner);
        titleSpinner.setOnItemSelectedListener(titleSpinnerListener);

        countrySpinner = (Spinner) root.findViewById(R.id.member_register_country_spinner);
        countrySpinner.setOnItemSelectedListener(countrySpinnerListener);

        stateSpinner = (Spinner) root.findViewById(R.id.member_register_state_spinner);
        stateSpinner.setOnItemSelectedListener(stateSpinnerListener);

        dateOfBirthButton = (Button) root.findViewById(R.id.member_register_dateOfBirth_button);
        dateOfBirthButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        dateOfBirthButton.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        dateOfBirthButton.setText("Select Date of Birth");
        // The date is only ever chosen through the picker, never typed in.
        dateOfBirthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // The register button uses the toolbar colours, which sets it apart from the date button's
        // common button colours.
        registerButton = (Button) root.findViewById(R.id.member_register_register_button);
        registerButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));
        registerButton.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_icon_color"));
        registerButton.setText("Register");
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        // The text fields are read directly in validateData and register; they keep no copies in
        // fields.
        firstNameText = (EditText) root.findViewById(R.id.member_register_firstName_text);
        lastNameText = (EditText) root.findViewById(R.id.member_register_lastName_text);
        addressText = (EditText) root.findViewById(R.id.member_register_address_text);
        address2Text = (EditText) root.findViewById(R.id.member_register_address2_text);
        postalCodeText = (EditText) root.findViewById(R.id.member_register_postalCode_text);
        cityText = (EditText) root.findViewById(R.id.member_register_city_text);
        emailText = (EditText) root.findViewById(R.id.member_register_email_text);
        phoneText = (EditText) root.findViewById(R.id.member_register_phone_text);
        phone2Text = (EditText) root.findViewById(R.id.member_register_phone2_text);
        faxText = (EditText) root.findViewById(R.id.member_register_fax_text);
        prevConfNumText = (EditText) root.findViewById(R.id.member_register_prevConfNum_text);
        companyText = (EditText) root.findViewById(R.id.member_register_company_text);
        passwordText = (EditText) root.findViewById(R.id.member_register_password_text);
        confirmPasswordText = (EditText) root.findViewById(R.id.member_register_confirmPassword_text);


    }

    /**
     * Checks the required fields in a fixed order and stops at the first failure, leaving its
     * message in validationMessage. For example, with an empty first name and an empty email, only
     * "Please enter First Name" is reported. Address 2, phone 2, fax, company, previous
     * confirmation number and title are never checked.
     */
    public boolean validateData() {
        validationMessage = "";
        if (firstNameText.getText() == null || firstNameText.getText().length() == 0) {
            validationMessage = "Please enter First Name";
            return false;
        }

        if (lastNameText.getText() == null || lastNameText.getText().length() == 0) {
            validationMessage = "Please enter Last Name";
            return false;
        }

        if (addressText.getText() == null || addressText.getText().length() == 0) {
            validationMessage = "Please enter Address";
            return false;
        }
        // Country, state and date of birth are checked through the fields the listeners set, not
        // through the widgets.
        if (country == null || country.length() == 0) {
            validationMessage = "Please enter Country";
            return false;
        }
        if (postalCodeText.getText() == null || postalCodeText.getText().length() == 0) {
            validationMessage = "Please enter Postal Code";
            return false;
        }
        if (cityText.getText() == null || cityText.getText().length() == 0) {
            validationMessage = "Please enter City";
            return false;
        }
        if (state == null || state.length() == 0) {
            validationMessage = "Please enter State";
            return false;
        }
        if (emailText.getText() == null || emailText.getText().length() == 0) {
            validationMessage = "Please enter Email";
            return false;
        }
        if (phoneText.getText() == null || phoneText.getText().length() == 0) {
            validationMessage = "Please enter Phone";
            return false;
        }
        // Is null until the user picks a date in the picker.
        if (dateOfBirth == null || dateOfBirth.length() == 0) {
            validationMessage = "Please enter Date of Birth";
            return false;
        }
        // A non-empty password must equal the confirmation text exactly, compared as strings; an
        // empty confirmation therefore fails with "Passwords must match!".
        if (passwordText.getText() == null || passwordText.getText().length() == 0) {
            validationMessage = "Please enter Password";
            return false;
        } else {
            // Ensure passwords match
            if (!passwordText.getText().toString().equals(confirmPasswordText.getText().toString())) {
                validationMessage = "Passwords must match!";
                return false;
            }
        }

        // Returning true leaves validationMessage as the empty string.
        return true;
    }

    /**
     * A cancelable dialog showing validationMessage, with no buttons.
     */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(validationMessage);
        builder.setCancelable(true);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * On valid input, sends every form value to the members API; otherwise it shows the first
     * validation message and sends nothing.
     */
    public void register() {
        if (validateData()) {
            // Disabling the button blocks a second submission while the request is running; only
            // the failure path enables it again.
            registerButton.setEnabled(false);
            Progresser.show(getActivity(), getString(R.string.prompt_getting_data));

            // Get a member request object
            MemberRegisterRequest request = new MemberRegisterRequest();
            // Optional fields are sent as whatever text they hold, which is an empty string when
            // left blank.
            request.setTitle(title);
            request.setFirstName(firstNameText.getText().toString());
            request.setLastName(lastNameText.getText().toString());
            request.setAddress(addressText.getText().toString());
            request.setAddress2(address2Text.getText().toString());
            request.setCountry(country);
            request.setPostalCode(postalCodeText.getText().toString());
            request.setCity(cityText.getText().toString());
            request.setState(state);
            request.setEmail(emailText.getText().toString());
            request.setPhone(phoneText.getText().toString());
            request.setPhone2(phone2Text.getText().toString());
            request.setFax(faxText.getText().toString());
            request.setDateOfBirth(dateOfBirth);
            request.setPrevConfNum(prevConfNumText.getText().toString());
            request.setCompany(companyText.getText().toString());
            request.setPassword(passwordText.getText().toString());

            // call api
            MembersAPI api = new MembersAPI(mActivity);
            // The members API is built with the activity as its context, the same way getData
            // builds it.
            api.memberRegister(request, false, new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult modelResult) {
                    // The result is cast to MemberInfo. The steps that follow cast mActivity to
                    // MainActivity, so this fragment must be hosted by that activity. The member
                    // is saved first, then the login state is switched, the back stack is popped
                    // and HomeFragment is started.
                    MemberInfo user = (MemberInfo) modelResult.getObj();
                    // Save member details
                    Utils.saveMember(mActivity, user);
                    ((MainActivity) mActivity).switchLogin();
                    // Switch view
                    ((MainActivity) mActivity).popBackStack();
                    ((MainActivity) mActivity).startFragment(new HomeFragment(), "Home", null, null, "START");
                    // The progress dialog is closed only after the screen switch has been
                    // requested.
                    Progresser.close();
                }

                @Override
                public void onFailure(int httpCode, String errorMessage) {
                    // After the default failure handling, the button is enabled again so the user
                    // can correct the form and retry.
                    super.onFailure(httpCode, errorMessage);
                    registerButton.setEnabled(true);
                    Progresser.close();
                }
            });

        } else {
            // show the validation error
            showAlert();
        }
    }
}
