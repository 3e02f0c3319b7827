/*
 * Shows the digital key agreement from the app config in a scrollable view and lets the user
 * continue only after ticking a checkbox. A modal warning dialog may appear first, depending on a
 * config flag. onAttach stores the host MainActivity, which findViews, the continue handler and
 * the warning dialog all use, so attachment must come before onCreateView. The checkbox listener
 * switches the continue button between enabled with the configured colour and disabled grey. On
 * continue, if the config enables lookup by email, a device validation request is built from the
 * saved reservation lookup and a success opens the confirmation screen. Otherwise the validation
 * screen opens.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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

public class DigitalKeyDisclaimerFragment extends BaseFragment {

    /**
     * Set in _onAttach by casting the host context, so attaching this fragment to any activity
     * other than MainActivity throws ClassCastException.
     */
    protected MainActivity mActivity;
    public static final String Tag = "Disclaimer";

    private RelativeLayout mainLayout;
    private TextView disclaimerHeading;
    private TextView disclaimerScroll;
    private CheckBox disclaimerCheckbox;
    private Button continueButton;

    private ScreenConfig screenConfig;

    @Override
    public String getScreenName() {
        return Tag;
    }

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static DigitalKeyDisclaimerFragment newInstance() {
        DigitalKeyDisclaimerFragment newFragment = new DigitalKeyDisclaimerFragment();

        Bundle args = new Bundle();
        newFragment.setArguments(args);

        return newFragment;
    }

    /**
     * Both onAttach overloads delegate to _onAttach so the activity is captured whichever callback
     * the framework calls; if both run, the same reference is just assigned twice.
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
        this.mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout params of the root are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.digital_key_disclaimer, null);
        findViews(view);

        screenConfig = Utils.applyScreenSettings((MainActivity) this.getActivity(), mainLayout, "DigitalKeyDisclaimerFragment");

        // The warning dialog is checked and possibly shown every time the view is created, not
        // only on first creation.
        displayWarningPrompt();

        return view;
    }

    private void findViews(View view) {

        // mainLayout is the activity's own layout, not part of the inflated view; screen settings
        // are applied to it.
        mainLayout = mActivity.getMainLayout();

        disclaimerHeading = (TextView) view.findViewById(R.id.digital_key_disclaimer_heading);
        disclaimerHeading.setText(R.string.digital_key_agreement);
        disclaimerHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        disclaimerScroll = (TextView) view.findViewById(R.id.digital_key_disclaimer_scroll);
        // The disclaimer is optional; when it is null the scroll view keeps whatever text the
        // layout defines, otherwise the value is rendered as HTML.
        if(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyDisclaimer() != null) {
            disclaimerScroll.setText(Html.fromHtml(SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyDisclaimer()));
        }

        disclaimerScroll.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // Lets the TextView scroll long disclaimer text by itself without an enclosing ScrollView.
        disclaimerScroll.setMovementMethod(new ScrollingMovementMethod());

        disclaimerCheckbox = (CheckBox) view.findViewById(R.id.digital_key_disclaimer_checkbox);
        disclaimerCheckbox.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // A click listener fires after the checkbox has toggled, so acceptDisclaimer reads the new
        // checked state.
        disclaimerCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptDisclaimer(view);
            }
        });


        continueButton = (Button) view.findViewById(R.id.digital_key_disclaimer_accept);
        continueButton.setText(R.string.agree_and_continue);
        continueButton.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        // The button starts disabled and grey; acceptDisclaimer sets these same values for the
        // unchecked state, so the two places must stay in step.
        continueButton.setBackgroundColor(Color.parseColor("#D3D3D3"));
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {

                                                  if (SingleAppConfig.getInstance().getDigitalKeyConfig().getLookupKeyByEmail() == true) {
                                                      Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
                                                      DigitalKeysAPI api = new DigitalKeysAPI(mActivity);

                                                      // A reservation lookup must already have been saved;
                                                      // its fields supply the request below and are read
                                                      // without a null check.
                                                      ReservationLookupData lookup = Utils.GetExistingReservationLookup(mActivity);

                                                      final DefaultHttpCallback callback = new DefaultHttpCallback() {

                                                          @Override
                                                          public void onSuccess(ModelResult result) {

                                                              DigitalKeyDeviceValidation data = (DigitalKeyDeviceValidation) result.getObj();

                                                              // The progress dialog is closed before branching, so
                                                              // it is not left open in any of the three outcomes
                                                              // below.
                                                              Progresser.close();

                                                              // Server-confirmed success opens confirmation, a
                                                              // server-reported failure shows its message, and a
                                                              // missing result object shows a generic "Error".
                                                              if (data != null && data.getSuccess() == true) {
                                                                  mActivity.startFragment(DigitalKeyConfirmationFragment.newInstance(), "Confirmation", null, null, null);

                                                              } else if (data != null) {
                                                                  Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), data.getMessage());
                                                              } else {
                                                                  Prompt.showDialog(getActivity(), getString(R.string.prompt_failed), "Error");
                                                              }
                                                          }
                                                      };

                                                      // Sends confirmation number, last name, the literal
                                                      // "Email", the validation type, the member reference
                                                      // from persistent storage and the email.
                                                      api.sendDeviceValidation(lookup.getConfirmationNumber(), lookup.getLastName(), "Email", lookup.getDigitalKeyValidationType(), Utils.getSharePersistent(mActivity, "MEMBER_REFERENCE"), lookup.getEmail(), callback);
                                                  }
                                                   else {
                                                      mActivity.startFragment(DigitalKeyValidationFragment.newInstance(), "Validation", null, null, null);
                                                  }

                                              }
                                          }
        );

    }

    /**
     * Called with the checkbox on each click; the cast means the view passed in must be a
     * CheckBox. Checked gives an enabled button with the configured background, unchecked gives a
     * disabled grey one.
     */
    public void acceptDisclaimer(View view) {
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
     * Runs only when the config flag is set. The dialog is not cancelable, so the user must pick a
     * button: ACCEPT just closes it and leaves them on the agreement, GO BACK navigates to the
     * "/home-single" link target.
     */
    private void displayWarningPrompt(){
        if (SingleAppConfig.getInstance().getDigitalKeyConfig().isShowDisclaimerWarningPrompt() == true) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
            builder.setTitle("Create a Mobile Key?")
                    .setMessage("By creating a mobile key on this device, you acknowledge that any previously issued PHYSICAL keys will be invalidated.")
                    .setCancelable(false)
                    .setPositiveButton("ACCEPT & CONTINUE",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,  int id) {
                                    // Only closes the dialog; acceptance is not recorded anywhere,
                                    // the checkbox still gates the continue button.
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton("GO BACK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // A MenuItem is built only to carry the link target that
                                    // MainActivity.navigate expects.
                                    MenuItem item = new MenuItem();
                                    item.setLinkTarget("/home-single");
                                    mActivity.navigate(item);
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }


}
