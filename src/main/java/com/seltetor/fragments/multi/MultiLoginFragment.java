/*
 * Collects an email and password, checks that neither is empty, and signs the member in through
 * the members API. A successful login saves the member, then makes a second request for member
 * details, and only after those are saved does it replace this screen with the home fragment.
 * Failures show the server's message in a dialog. The screen also links to the forgot-password
 * screen and, when the stored registration flag is on, to a web view with the signup link.
 */
package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MemberDetail;
import com.seltetor.models.MemberInfo;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Prompt;

public class MultiLoginFragment extends BaseFragment implements View.OnClickListener{
    public static final String Tag = "Multi Login";

    private EditText email;
    private EditText password;
    private ImageButton forgotPwd;
    private Button login;
    private Button register;
    private GDTextView registerText;
    private GDTextView emailContainer;
    private GDTextView passwordContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null parent, so no layout params come from the container.
        View v = inflater.inflate(R.layout.multi_login, null);
        findViews(v);
        // The register button and its label are hidden unless the persistent
        // MEMBER_DISPLAY_REGISTRATION flag is true.
        if (!Utils.getSharePersistentBoolean(getActivity(), "MEMBER_DISPLAY_REGISTRATION")) {
            register.setVisibility(View.GONE);
            registerText.setVisibility(View.GONE);
        }

        // A tap on empty space in the layout dismisses the keyboard.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftInput(getActivity());
            }
        });

        return v;
    }

    /**
     * Binds the fields and buttons, registers this fragment as click listener for login, forgot
     * password and register, and applies the configured colors.
     */
    private void findViews(View view) {
        email = (EditText) view.findViewById(R.id.email);
        password = (EditText) view.findViewById(R.id.password);
        forgotPwd = (ImageButton) view.findViewById(R.id.forgot_pwd);
        forgotPwd.setOnClickListener(this);
        login = (Button) view.findViewById(R.id.login);
        login.setOnClickListener(this);
        login.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
        register = (Button) view.findViewById(R.id.login_register);
        register.setTextColor(MultiAppConfig.getInstance().colorForKey("body_links"));
        register.setOnClickListener(this);
        registerText = (GDTextView) view.findViewById(R.id.login_register_text);
        registerText.setTextColor(MultiAppConfig.getInstance().colorForKey("body_content"));
        emailContainer = (GDTextView) view.findViewById(R.id.email_container);
        emailContainer.setTextColor(MultiAppConfig.getInstance().colorForKey("secondary_button_text"));
        emailContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("secondary_button_background"));
        passwordContainer = (GDTextView) view.findViewById(R.id.password_container);
        passwordContainer.setTextColor(MultiAppConfig.getInstance().colorForKey("secondary_button_text"));
        passwordContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("secondary_button_background"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                // The check is for an exactly empty string with no trimming, so input made only of
                // spaces passes and is sent to the server.
                if (email.getText().toString().equals("")) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error),
                            getString(R.string.prompt_require_username));
                    return;
                }

                if (password.getText().toString().equals("")) {
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error),
                            getString(R.string.prompt_require_password));
                    return;
                }
                memberLogin();
                break;
            case R.id.forgot_pwd:
                ((MainActivity)getActivity()).startFragment(new MultiForgotPasswordFragment(), "Multi Forgot Password", null, null, "multi");

                break;
            case R.id.login_register:
                // The web view receives a title, the configured signup link and type 1.
                Bundle args = new Bundle();
                args.putString("title", "Member Portal");
                args.putString("link", MultiAppConfig.getInstance().getMemberSignupLink());
                args.putInt("type", 1);
                ((MainActivity)getActivity()).startFragment(new MultiWebViewFragment(), "Multi Home", null, args, "multi");
                break;
        }
    }

    /**
     * Does nothing when no network is available, so the button text stays unchanged and no message
     * is shown.
     */
    private void memberLogin() {
        if (Utils.isNetworkAvailable(getActivity())) {
            MembersAPI membersAPI = new MembersAPI(getActivity());
            DefaultHttpCallback httpCallback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    MemberInfo memberInfo = (MemberInfo) result.getObj();
                    if (memberInfo != null) {
                        Utils.saveMember(getActivity(), memberInfo);
                        // Runs only after saveMember has stored the login result. The token for
                        // the details request is read after that save.
                        DefaultHttpCallback httpCallback = new DefaultHttpCallback() {
                            @Override
                            public void onSuccess(ModelResult result) {

                                MemberDetail memberDetail = (MemberDetail) result.getObj();

                                if (memberDetail != null) {
                                    Utils.saveMemberDetails(getActivity(), memberDetail);
                                    // Navigation happens only when the details response holds an
                                    // object. A null result leaves the user on this screen with
                                    // the button still showing its in-progress text.
                                    loginSuccess();
                                }
                            }
                        };

                        membersAPI.memberDetails(Utils.getToken(getActivity()), true, httpCallback);
                    }
                }

                @Override
                public void onFailure(int statusCode, String error_response) {
                    // The button text is reset only on this failure path; the success path leaves
                    // the screen instead.
                    login.setText(getString(R.string.login_button));
                    Gson gson = new Gson();
                    MemberInfo memberInfo;
                    try {
                        // Tries to read the error body as a MemberInfo JSON object. When parsing
                        // throws, the raw response text becomes the message instead.
                        memberInfo = gson.fromJson(error_response, MemberInfo.class);
                    } catch (Exception e) {
                        memberInfo = new MemberInfo();
                        memberInfo.setUserMessage(error_response);
                    }

                    // Gson returns null for a null or empty body, and in that case no dialog
                    // appears.
                    if (memberInfo != null) {
                        Prompt.showDialog(getActivity(), getString(R.string.prompt_error), memberInfo.getUserMessage());
                    }
                }
            };

            membersAPI.login(email.getText().toString(), password.getText().toString(), "", true, httpCallback);
            // The button text changes after the login call is issued, so an in-progress label is
            // shown while the request runs.
            login.setText(getString(R.string.logining_button));
        }
    }

    /**
     * Pops the current back-stack entry first, then starts the home fragment, so the home screen
     * replaces this login screen.
     */
    private void loginSuccess() {
        Utils.hideSoftInput(getActivity());
        ((MainActivity)getActivity()).popBackStack();
        ((MainActivity)getActivity()).startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");
    }

    @Override
    public String getScreenName(){
        return Tag;
    }
}
