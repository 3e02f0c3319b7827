/*
 * Lets a user request a password reset by email. onCreateView inflates the form, wires both
 * buttons to onClick and colours them from MultiAppConfig. The cancel button pops the back stack,
 * and the login button runs resetPwd. resetPwd checks the network and the email text, calls
 * MembersAPI.resetPassword and shows the outcome in a Prompt dialog. On a successful reset, the
 * dialog's listener pops the back stack.
 */
package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.CallResult;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Prompt;

public class MultiForgotPasswordFragment extends BaseFragment implements View.OnClickListener {
    public static final String Tag = "Multi Forgot Password";

    private EditText email;
    private Button cancel;
    private Button login;
    private GDTextView loginUsernameCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.multi_forgot_password, null);
        findViews(v);

        // Tapping the form outside its controls hides the soft keyboard.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftInput(getActivity());
            }
        });
        return v;
    }

    private void findViews(View v) {
        email = v.findViewById(R.id.email);
        cancel = v.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        // Button and text colours are read from MultiAppConfig colour keys, so they follow the app
        // configuration.
        cancel.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
        login = v.findViewById(R.id.login);
        login.setOnClickListener(this);
        login.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
        loginUsernameCode = v.findViewById(R.id.login_username_code);
        loginUsernameCode.setTextColor(MultiAppConfig.getInstance().colorForKey("secondary_button_text"));
        loginUsernameCode.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("secondary_button_background"));
    }

    @Override
    public void onClick(View view) {
        // Only the cancel and login ids are handled; any other view reaching this listener is
        // ignored.
        int id = view.getId();

        if (id == R.id.cancel) {
            ((MainActivity) getActivity()).popBackStack();

        } else if (id == R.id.login) {
            resetPwd();
        }
    }

    private void resetPwd() {
        // With no network the method returns without showing any message.
        if (Utils.isNetworkAvailable(getActivity())) {
            // The blank check runs before the format check, so an empty field gets the
            // require-email message rather than the invalid-email one.
            if (StringUtils.isBlank(email.getText().toString())) {
                Prompt.showDialog(getActivity(),
                        getString(R.string.prompt_error),
                        getString(R.string.prompt_require_email));
                return;
            }

            if (!Utils.validEmail(email.getText().toString())) {
                Prompt.showDialog(getActivity(),
                        getString(R.string.prompt_error),
                        getString(R.string.prompt_invalid_email));
                return;
            }

            MembersAPI api = new MembersAPI(getActivity());
            DefaultHttpCallback callback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    CallResult callResult = (CallResult) result.getObj();

                    // A null CallResult counts as a failure and shows the failed dialog with an
                    // empty message.
                    if (callResult != null && callResult.isSuccess()) {
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).popBackStack();
                            }
                        };
                        Prompt.showDialog(getActivity(),
                                getString(R.string.prompt_success),
                                callResult.getMessage(),
                                listener);
                    } else {
                        Prompt.showDialog(getActivity(),
                                getString(R.string.prompt_failed),
                                callResult != null ? callResult.getMessage() : "");
                    }

                    // Restores the button label once a response is handled, whether it succeeded
                    // or failed.
                    login.setText(getString(R.string.reset_pwd_button));
                }
            };
            api.resetPassword(email.getText().toString(), callback);
            // The label switches to the processing text after the request is issued, and onSuccess
            // sets it back.
            login.setText(getString(R.string.processing_button));
        }
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
