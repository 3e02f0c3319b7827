/*
 * Screen where a guest either asks for digital key access by name or enters an access code to load
 * a key. onCreateView reads the saved reservation lookup, then findViews wires the views and
 * colours them from SingleAppConfig, and then screen settings are applied to the activity's main
 * layout. requestKey sends the typed name with the saved confirmation number to DigitalKeysAPI and
 * shows the server's message in a dialog. loadKey sends the code with the persisted member
 * reference; on a valid code it saves a new reservation lookup built from the returned reservation
 * and opens the success screen. Both actions show a progress dialog while the call runs and close
 * it in the callback.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DigitalKeys.DigitalKeyConfirmAccessCodeResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyRequestAccessResponse;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

public class DigitalKeyRequestAccessFragment extends BaseFragment {
    /**
     * The same text is returned by getScreenName as this screen's name.
     */
    public final static String Tag = "Digital Key Request Access";

    @Override
    public String getScreenName() {
        return Tag;
    }

    /**
     * The bundle is left empty and nothing in this class reads arguments back.
     */
    public static DigitalKeyRequestAccessFragment newInstance() {
        DigitalKeyRequestAccessFragment fg = new DigitalKeyRequestAccessFragment();
        Bundle bundle = new Bundle();
        fg.setArguments(bundle);
        return fg;
    }

    /**
     * Set in _onAttach by casting the attaching context, so attaching this fragment to any
     * activity other than MainActivity throws ClassCastException.
     */
    protected MainActivity mActivity;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    private TextView requestHeading;
    private TextView requestInstructions;
    private LinearLayout enterNameFieldHolder;
    private TextView enterNameFieldIcon;
    private EditText enterNameField;

    private LinearLayout requestKeyButton;
    private TextView requestKeyButtonLabel;

    private TextView digitalKeyOr;
    private TextView enterCodeLabel;
    private LinearLayout enterCodeFieldHolder;
    private TextView enterCodeFieldIcon;
    private EditText enterCodeField;

    private LinearLayout loadKeyButton;
    private TextView loadKeyButtonLabel;


    /**
     * Fragment Life Cycle
     */

    @Override
    public void onAttach(Activity activity) {
        // Both onAttach overloads route into _onAttach, so mActivity is set whichever overload the
        // platform calls.
        super.onAttach(activity);
        _onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    private void _onAttach(Context context) {
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Loaded in onCreateView; requestKey reads its confirmation number when the key request is
     * sent.
     */
    ReservationLookupData reservationLookup;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container; the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.digital_key_request_access, null);

        // Relies on mActivity, which onAttach has already set before onCreateView runs.
        reservationLookup = Utils.GetExistingReservationLookup(mActivity);

        findViews(view);
        // Uses mainLayout, which findViews assigns, so findViews must run first or the settings
        // are applied to null.
        screenConfig = Utils.applyScreenSettings((MainActivity)getActivity(), mainLayout, "DigitalKeyRequestAccessFragment");
        return view;
    }

    private void findViews(View view){
        // This is the host activity's layout, not a view from this fragment's inflated tree.
        mainLayout = mActivity.getMainLayout();

        requestHeading = (TextView)view.findViewById(R.id.digital_key_request_heading);
        requestHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        requestInstructions = (TextView)view.findViewById(R.id.digital_key_request_instructions);
        // String.format fills the configured template's first placeholder with empty text; a
        // template with no placeholder just ignores the extra argument.
        requestInstructions.setText(String.format(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyRequestInstructions(), ""));
        requestInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        enterNameFieldHolder = (LinearLayout)view.findViewById(R.id.enter_name_holder);
        enterNameFieldIcon = (TextView)enterNameFieldHolder.findViewById(R.id.enter_name_icon);
        enterNameFieldIcon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        enterNameFieldIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));
        // Html.fromHtml turns the numeric character reference into one character, which is shown
        // as the icon glyph; the code field icon does the same.
        enterNameFieldIcon.setText(Html.fromHtml("&#xfd5e;"));
        enterNameField = (EditText)enterNameFieldHolder.findViewById(R.id.enter_name_text);

        requestKeyButton = (LinearLayout)view.findViewById(R.id.key_request_button);
        requestKeyButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        requestKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestKey();
            }
        });

        requestKeyButtonLabel = (TextView)view.findViewById(R.id.key_request_button_label);
        requestKeyButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        requestKeyButtonLabel.setText("KEY REQUEST");

        digitalKeyOr = (TextView)view.findViewById(R.id.request_key_or_text);
        digitalKeyOr.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        enterCodeLabel = (TextView)view.findViewById(R.id.enter_code_label);
        enterCodeLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        enterCodeFieldHolder = (LinearLayout)view.findViewById(R.id.enter_code_holder);
        enterCodeFieldIcon = (TextView)enterCodeFieldHolder.findViewById(R.id.enter_code_icon);
        enterCodeFieldIcon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        enterCodeFieldIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("secondary_button_text"));
        enterCodeFieldIcon.setText(Html.fromHtml("&#xfd5e;"));
        enterCodeField = (EditText)enterCodeFieldHolder.findViewById(R.id.enter_code_text);

        loadKeyButton = (LinearLayout)view.findViewById(R.id.key_load_button);
        loadKeyButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        loadKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadKey();
            }
        });

        loadKeyButtonLabel = (TextView)view.findViewById(R.id.key_load_button_label);
        loadKeyButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        loadKeyButtonLabel.setText("LOAD KEY");
    }

    public void requestKey(){
        // The empty check returns before any progress dialog or network call, so the user only
        // sees the error prompt.
        if((enterNameField.getText()==null)||(enterNameField.getText().length()==0)){
            Prompt.showDialog(getActivity(), getString(R.string.prompt_error), "Please enter a value in the name field");
            return;
        }
        DigitalKeysAPI api = new DigitalKeysAPI(getActivity());
        // Shown before the request is sent; both onSuccess and onFailure close it.
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                Progresser.close();
                // The cast assumes DigitalKeysAPI delivers a DigitalKeyRequestAccessResponse for
                // this call.
                DigitalKeyRequestAccessResponse response = (DigitalKeyRequestAccessResponse)result.getObj();
                Prompt.showDialog(getActivity(), getString(R.string.prompt_success), response.getMessage());
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // Default failure handling runs first, then the raw error text is shown to the
                // user.
                super.onFailure(code, errorMsg);
                Progresser.close();
                Prompt.showDialog(getActivity(), getString(R.string.prompt_error), errorMsg);
            }
        };
        // The name is sent exactly as typed, untrimmed, so a name of only spaces passes the length
        // check.
        api.requestDigitalKeyAccess(enterNameField.getText().toString(), reservationLookup.getConfirmationNumber(), callback);
    }
    public void loadKey(){
        if((enterCodeField.getText()==null)||(enterCodeField.getText().length()==0)){
            Prompt.showDialog(getActivity(), getString(R.string.prompt_error), "Please enter a value in the code field");
            return;
        }
        DigitalKeysAPI api = new DigitalKeysAPI(getActivity());
        // Its stored member reference is read when the confirmation call is made below.
        SharePersistent sp = SharePersistent.getInstance();
        Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                DigitalKeyConfirmAccessCodeResponse response = (DigitalKeyConfirmAccessCodeResponse)result.getObj();
                Progresser.close();
                // Only a valid code saves a reservation and navigates; an invalid one just shows
                // the server message.
                if(response.getIsValidCode()) {
                    ReservationDetail detail = response.getReservation();
                    // Copies the returned reservation's fields into a fresh lookup; the admin flag
                    // is always false for keys loaded by code on this screen.
                    ReservationLookupData r = new ReservationLookupData();
                    r.setFirstName(detail.getFirstName());
                    r.setLastName(detail.getLastName());
                    r.setConfirmationNumber(detail.getConfirmationNumber());
                    r.setDepartureDate(detail.getDeparture());
                    r.setEmail(detail.getEmail());
                    r.setPhone(detail.getPhone());
                    r.setRoomId(detail.getRoomId());
                    r.setRoomNumber(detail.getRoomNumber());
                    r.setIsDigitalKeyAdmin(false);
                    r.setDigitalKeyLiveCall(detail.getDigitalKeyLiveCall());
                    r.setDisplayedRoomNumber(detail.getDisplayedRoomNumber());
                    // Saved before navigating, so the stored lookup is already replaced when the
                    // success screen starts.
                    Utils.saveReservationLookup((MainActivity)getActivity(), r);
                    ((MainActivity)getActivity()).startFragment(DigitalKeySuccessFragment.newInstance(true), "Success", null, null, null);
                }else{
                    // The server message is rendered as HTML, so markup in it is formatted rather
                    // than shown literally.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    builder.setTitle("Validation Alert")
                            .setMessage(Html.fromHtml(response.getMessage()))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                // Empty handler; the OK button only dismisses the alert.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // The error body is parsed as a UserMessage. If parsing throws, the raw text is
                // wrapped in a new UserMessage instead. A null errorMsg makes Gson return null, so
                // no dialog is shown.
                Gson gson = new Gson();
                UserMessage userMessage = null;
                try {

                    userMessage = gson.fromJson(errorMsg, UserMessage.class);
                } catch (Exception e){
                    userMessage = new UserMessage();
                    userMessage.setUserMessage(errorMsg);
                }
                if(userMessage!=null){
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error), userMessage.getUserMessage());
                }
                // Closed after the error dialog is shown, whether or not parsing succeeded.
                Progresser.close();
            }
        };
        // The code is sent with the member reference stored under the MEMBER_REFERENCE key.
        api.confirmAccessCode(enterCodeField.getText().toString(), sp.get(getActivity(), "MEMBER_REFERENCE"), callback);
    }

}
