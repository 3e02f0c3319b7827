/*
 * Runs the member sign-in screen. It styles the form from the SingleAppConfig colour keys, checks
 * the typed credentials and sends them through MembersAPI.login. The login response either turns
 * the same views into a one-time-code form (showMfa, verifyMfa, sendVerification) or goes to
 * processMemberLogin. processMemberLogin saves the member and may offer biometric login before
 * loginSuccess fetches screen config and processLoginSuccess navigates on. Biometric sign-in is
 * offered only when the device supports it and a reference from an earlier login is stored. The
 * isDigitalKey and redirectItem arguments read in onCreateView decide which links show and where
 * the user lands after signing in.
 */
package com.seltetor.fragments.welcome;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.models.Analytics.ScreenUsageComponent;
import com.seltetor.models.FragmentDisableNavigation;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.util.concurrent.Executor;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Acts as its own click listener for the login button, the register link and the forgot-password
 * link. FragmentDisableNavigation is the interface that requires getItem, which returns the parsed
 * redirect item.
 */
public class LoginFragment extends WelcomeBaseFragment implements View.OnClickListener, FragmentDisableNavigation {
    /**
     * Returned by getScreenName, so this string is the name the screen reports to the base
     * fragment.
     */
    public static final String Tag = "Login";

    /**
     * Built in onCreateView only when hasBiometricAuthentication is true. showBiometricPrompt is
     * reached only from the findViews branch that also requires that flag, so the prompt exists
     * whenever it is shown.
     */
    private BiometricPrompt biometricPrompt;
    /**
     * Set from the "isDigitalKey" argument. It controls the digital key instruction text and the
     * register link's visibility, and it is passed on to CustomPageLinkFragment and HomeFragment.
     */
    private boolean isDigitalKey = false;
    private boolean hasBiometricAuthentication = false;
    /**
     * Raw JSON of the menu item to open after login. An empty string means no redirect, and then
     * processLoginSuccess goes to HomeFragment.
     */
    private String redirectItem = "";
    private LinearLayout faceUnlockContainer;
    private ImageView faceUnlockIcon;
    /**
     * Read once in findViews from shared persistence and not re-read afterwards. A null or empty
     * value hides face unlock here, and in processMemberLogin it leads to the biometric opt-in
     * dialog.
     */
    private String lastLoggedInReference;
    private TextView digitalKeyInstructions, forgotPasswordLink, registerLink, loginContent, loginUserNameCode, loginPasswordCode, resLookupLabel;
    private GDTextView loginTitle;
    private EditText email, password;
    private Button login, resendVerificationCode;
    private ImageView loginScreenLogo;
    /**
     * Parsed from redirectItem and null when no redirect was passed. It is handed to setTitleBar
     * in onResume and is the navigation target after a successful login.
     */
    private MenuItem item;

    @Override
    public MenuItem getItem() {
        return item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout_ attributes are not applied
        // against any container.
        View view = inflater.inflate(R.layout.f_welcome_login, null);
        // Casts the host to MainActivity, so this fragment can only be attached to that activity.
        RelativeLayout mainLayout = ((MainActivity) getActivity()).getMainLayout();
        Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "LoginFragment");
        // Must run before findViews, which reads this flag and may call showBiometricPrompt
        // straight away. That call needs the prompt that createBiometricPrompt builds next.
        hasBiometricAuthentication = Utils.hasBiometricAuthentication(MainActivity.mainActivityInstance);

        if (hasBiometricAuthentication) {
            createBiometricPrompt();
        }
        // Arguments are optional. Without them the screen is a plain login that ends on
        // HomeFragment.
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean("isDigitalKey")) {
                isDigitalKey = true;
            }
            // Only a non-empty string is parsed. Gson throws a JsonSyntaxException on malformed
            // JSON, and that exception is not caught here.
            if (args.getString("redirectItem") != null && args.getString("redirectItem").length() > 0) {
                redirectItem = args.getString("redirectItem");
                Gson builder = new GsonBuilder().create();
                item = builder.fromJson(redirectItem, MenuItem.class);
            }
        }

        // Called after the arguments are read, because findViews uses isDigitalKey and
        // redirectItem to set text and visibility.
        findViews(view);
        // A tap on any empty part of the screen closes the soft keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftInput(getActivity());
            }
        });
        // When the redirect item is marked preventClose, the tab menu's toolbar items are cleared.
        // This leaves no toolbar action while the login form is up.
        if (item != null && item.getPreventClose()) {
            MainActivity.mainActivityInstance.getTabMenu().clearToolbarItems();
        }
        return view;
    }

    /**
     * Binds every view and colours it from SingleAppConfig keys, wires the listeners and sets what
     * is visible for this flow. It may also open the biometric prompt before the view is returned.
     */
    private void findViews(View view) {
        RelativeLayout loginLayout = view.findViewById(R.id.login_screen_parent);
        loginLayout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
        email = view.findViewById(R.id.email);
        // The hint is replaced only in email mode. In username mode the layout's own hint stays.
        if(SingleAppConfig.getInstance().getMemberLoginUseEmail()) {
            email.setHint(WordUtils.capitalize(getResources().getString(R.string.email_hint)));
        }
        // Assumes the field's layout background is a GradientDrawable; any other drawable type
        // would make this cast throw. The stroke is 5 pixels wide.
        GradientDrawable idShapeDrawable = (GradientDrawable) email.getBackground();
        idShapeDrawable.setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. So
        // {0,0,15,15,15,15,0,0} rounds only the right-hand corners, by 15 pixels.
        idShapeDrawable.setCornerRadii(new float[]{0, 0, 15, 15, 15, 15, 0, 0});

        password = view.findViewById(R.id.password);
        GradientDrawable passwordShapeDrawable = (GradientDrawable) password.getBackground();
        passwordShapeDrawable.setStroke(5, SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        login = view.findViewById(R.id.login);
        login.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        // A fresh drawable with a 15-pixel radius on all four corners gives the login button its
        // fill from "common_button_background".
        GradientDrawable buttonShapeDrawable = new GradientDrawable();
        buttonShapeDrawable.setShape(GradientDrawable.RECTANGLE);
        buttonShapeDrawable.setCornerRadius(15);
        buttonShapeDrawable.setColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        login.setBackground(buttonShapeDrawable);
        login.setOnClickListener(this);

        loginTitle = view.findViewById(R.id.login_title);
        loginTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        loginContent = view.findViewById(R.id.login_content);
        loginContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        loginUserNameCode = view.findViewById(R.id.login_user_name_code_view);
        loginUserNameCode.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        loginUserNameCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        loginPasswordCode = view.findViewById(R.id.login_password_code_view);
        loginPasswordCode.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        loginPasswordCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));

        GradientDrawable loginIconShapeDrawable = new GradientDrawable();
        loginIconShapeDrawable.setShape(GradientDrawable.RECTANGLE);
        loginIconShapeDrawable.setColor(SingleAppConfig.getInstance().colorForKey("secondary_button_background"));
        // {15,15,0,0,0,0,15,15} rounds only the top-left and bottom-left corners. This is the
        // mirror of the email field's shape.
        loginIconShapeDrawable.setCornerRadii(new float[]{15, 15, 0, 0, 0, 0, 15, 15});

        // The same drawable object is set as the background of both code views, so a change to it
        // shows on both.
        loginUserNameCode.setBackground(loginIconShapeDrawable);
        loginPasswordCode.setBackground(loginIconShapeDrawable);

        digitalKeyInstructions = view.findViewById(R.id.digital_key_login_instructions);
        digitalKeyInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        digitalKeyInstructions.setText(R.string.digital_key_member_instructions);
        // The instruction text shows only when this screen was opened for the digital key flow.
        digitalKeyInstructions.setVisibility(isDigitalKey? View.VISIBLE : View.GONE);

        faceUnlockContainer = view.findViewById(R.id.login_face_unlock_container);
        faceUnlockIcon = view.findViewById(R.id.login_face_unlock_icon);
        lastLoggedInReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "LAST_LOGGED_IN_MEMBER_REFERENCE");
        // Face unlock is hidden unless the device supports biometrics and an earlier login left a
        // non-empty member reference.
        if ((hasBiometricAuthentication != true) || lastLoggedInReference == null || lastLoggedInReference.length() == 0) {
            faceUnlockContainer.setVisibility(View.GONE);
        } else {
            faceUnlockIcon.setClickable(true);
            faceUnlockIcon.setOnClickListener(v -> showBiometricPrompt());
            // This check holds whenever the else branch runs, so the biometric prompt opens as
            // soon as the view is built. The icon lets the user reopen it after cancelling.
            if (hasBiometricAuthentication && lastLoggedInReference != null && lastLoggedInReference.length() > 0) {
                showBiometricPrompt();
            }
        }

        resendVerificationCode = view.findViewById(R.id.resend_verification_code);
        resendVerificationCode.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

        forgotPasswordLink = view.findViewById(R.id.forgot_password_link);
        forgotPasswordLink.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
        // The link is only made visible here, when the config does not hide it; otherwise it keeps
        // the visibility set in the layout.
        if (!SingleAppConfig.getInstance().getHideForgotPassword()) {
            forgotPasswordLink.setVisibility(View.VISIBLE);
        }
        // The listener is attached even while the link is hidden, so showing the link is all that
        // is needed to make it work.
        forgotPasswordLink.setOnClickListener(this);

        registerLink = view.findViewById(R.id.register_link);
        registerLink.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
        // Registration is shown when the stored "MEMBER_DISPLAY_REGISTRATION" flag is set, or for
        // the digital key flow whatever that flag says.
        if (Utils.getSharePersistentBoolean(getActivity(), "MEMBER_DISPLAY_REGISTRATION") || isDigitalKey) {
            registerLink.setVisibility(View.VISIBLE);
        }
        registerLink.setOnClickListener(this);

        loginScreenLogo = view.findViewById(R.id.login_screen_logo_image);
        // Loads the logo from the path in the app config into the image view.
        ImageUtils.LoadImageFromUrl(MainActivity.mainActivityInstance, loginScreenLogo, SingleAppConfig.getInstance().getAppLoginScreenLogoImagePath());

        // A non-empty redirect means the user was sent here from protected content, so that
        // explanation replaces the default body text.
        if(redirectItem != null && redirectItem.length() > 0){
            loginContent.setText("You must be logged in as a member to see this content");
        }

        //Load "Res Lookup" label
        resLookupLabel = view.findViewById(R.id.login_res_lookup_label);
        // The reservation lookup link is shown only in hybrid apps. Otherwise it keeps its layout
        // visibility and gets no click listener.
        resLookupLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
        if(SingleAppConfig.getInstance().isHybridApp()){
            // A configured label replaces the layout text only when it is non-null and non-empty.
            if(SingleAppConfig.getInstance().getMemberLoginResLookupLabel() != null && !SingleAppConfig.getInstance().getMemberLoginResLookupLabel().isEmpty()){
                resLookupLabel.setText(SingleAppConfig.getInstance().getMemberLoginResLookupLabel());
            }
            SpannableString reservationLookupText = new SpannableString(resLookupLabel.getText());
            // The underline spans the whole current text. For example, a 12-character label gets a
            // span from 0 to 12.
            reservationLookupText.setSpan(new UnderlineSpan(), 0, resLookupLabel.getText().length(), 0);
            resLookupLabel.setText(reservationLookupText);
            resLookupLabel.setOnClickListener(v -> handleResLookupTap());
            resLookupLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the login button and the two links. After showMfa replaces the login button's
     * listener, taps on it go to verifyMfa instead of this method.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login: {
                // The checks run in order and stop at the first failure: empty identifier, then
                // empty password, then email format. The format check applies only in email mode,
                // so a username such as "guest" goes straight to memberLogin.
                if(email.getText().toString().equals("")){
                    if(SingleAppConfig.getInstance().getMemberLoginUseEmail()) {
                        Prompt.showDialog(getActivity(), getString(R.string.prompt_error),
                            getString(R.string.prompt_require_email));
                    } else{
                        Prompt.showDialog(getActivity(), getString(R.string.prompt_error),
                                getString(R.string.prompt_require_username));
                    }
                    return;
                }
                if(password.getText().toString().equals("")){
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error),
                            getString(R.string.prompt_require_password));
                    return;
                }
                if(SingleAppConfig.getInstance().getMemberLoginUseEmail() && !Utils.validEmail(email.getText().toString())){
                    Prompt.showDialog(getActivity(), getString(R.string.prompt_error),
                            getString(R.string.prompt_invalid_email));
                    return;
                }
                memberLogin(email.getText().toString(), password.getText().toString());
                break;
            }
            case R.id.register_link: {
                // A configured register URL takes priority. It is opened through
                // MainActivity.navigate behind a progress indicator. With no URL, the in-app
                // CustomPageLinkFragment opens and receives the digital key flag.
                if(SingleAppConfig.getInstance().getRegisterUrl() != null && SingleAppConfig.getInstance().getRegisterUrl().length() > 0) {
                    Progresser.show(MainActivity.mainActivityInstance);
                    MenuItem item = new MenuItem();
                    item.setLinkTarget(SingleAppConfig.getInstance().getRegisterUrl());
                    ((MainActivity) getActivity()).navigate(item);
                    return;
                }
                Bundle args = new Bundle();
                args.putBoolean("isDigitalKey", isDigitalKey);
                ((MainActivity) getActivity()).startFragment(new CustomPageLinkFragment(2),
                        "Custom-From Link", null, args, null);
                break;
            }
            case R.id.forgot_password_link: {
                // Same choice as registration: a configured URL is opened through navigate, and
                // without one ForgotPwdFragment is started.
                if(SingleAppConfig.getInstance().getForgotPasswordUrl() != null && SingleAppConfig.getInstance().getForgotPasswordUrl().length() > 0) {
                    Progresser.show(MainActivity.mainActivityInstance);
                    MenuItem item = new MenuItem();
                    item.setLinkTarget(SingleAppConfig.getInstance().getForgotPasswordUrl());
                    ((MainActivity) getActivity()).navigate(item);
                    return;
                }
                ((MainActivity) getActivity()).startFragment(new ForgotPwdFragment(), "Forgot Password", null, null, null);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard so it does not stay open over whatever screen replaces this one.
        Utils.hideSoftInput(getActivity());
    }

    @Override
    public void onResume() {
        // Sets the welcome title and the hotel name on each resume, and passes the redirect item,
        // which may be null.
        super.onResume();
        ((MainActivity) getActivity()).setTitleBar(
                false,
                false,
                getString(R.string.title_welcome),
                SingleAppConfig.getInstance().getHotelName(),
                "LoginFragment",
                item
        );
    }

    @Override
    public String getScreenName() {
        return Tag;
    }

    @Override
    protected void getData() {

    }

    @Override
    protected void updateUi() {

    }

    /**
     * Sends the credentials only when a network is available. Otherwise it returns without a
     * message and the button text stays unchanged.
     */
    public void memberLogin(String userName, String userPassword) {
        if (Utils.isNetworkAvailable(MainActivity.mainActivityInstance)) {
            new MembersAPI(MainActivity.mainActivityInstance).login(userName, userPassword, new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult response) {
                    // A null MemberInfo in a success response leads to no navigation and no
                    // message.
                    MemberInfo memberInfo = (MemberInfo) response.getObj();
                    if (memberInfo != null) {
                        // When the server asks for MFA, the same screen becomes the code entry
                        // form, and the member's tokens from this response drive verifyMfa and
                        // sendVerification.
                        if(memberInfo.getMfaRequired()) {
                            showMfa(memberInfo);
                            return;
                        }

                        processMemberLogin(memberInfo);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    // Re-enables the fields that a successful biometric scan disabled before
                    // calling this method with empty credentials.
                    email.setEnabled(true);
                    password.setEnabled(true);
                    login.setEnabled(true);
                    if(login != null) {
                        login.setText(getString(R.string.login_button));
                    }

                    // The error text is first read as a JSON MemberInfo, so the server's
                    // userMessage can be shown. Non-JSON text throws here and is wrapped as the
                    // user message instead.
                    Gson gson = new Gson();
                    MemberInfo error;
                    try {
                        error = gson.fromJson(errorMsg, MemberInfo.class);
                    }
                    catch(Exception ex)
                    {
                        error = new MemberInfo();
                        error.setUserMessage(errorMsg);
                    }

                    // Gson returns null for an empty or null errorMsg, and in that case no dialog
                    // is shown.
                    if (error != null && login != null) {
                        Prompt.showDialog(MainActivity.mainActivityInstance, getString(R.string.prompt_error),
                                error.getUserMessage());
                    }
                }
            });
            // The button text changes only after the request has been issued. Both the failure
            // path and processLoginSuccess set it back to the normal label.
            if(login != null) {
                login.setText(getString(R.string.logining_button));
            }
        }
    }

    /**
     * Refreshes the screen config before leaving the login screen. Both success and failure
     * continue to processLoginSuccess, so a config error does not block sign-in.
     */
    private void loginSuccess() {
        DefaultHttpCallback screenConfigCallback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult response) {
                ScreenConfig screenConfig = (ScreenConfig) response.getObj();
                // The stored config is replaced only when the response carries one; otherwise the
                // current one is kept.
                if(screenConfig != null) {
                    SingleAppConfig.getInstance().setScreenConfig(screenConfig);
                }

                processLoginSuccess();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                processLoginSuccess();
            }
        };

        new AppConfigAPI(MainActivity.mainActivityInstance).screenConfig(screenConfigCallback);
    }

    private void processLoginSuccess() {
        // The network callback may arrive after the fragment has been detached. With no context,
        // getString would fail, so nothing further is done.
        if (getContext() == null) return;
        if (login != null) {
            login.setText(getString(R.string.login_button));
        }

        // Switches MainActivity into the logged-in state, then pops this screen off the back stack
        // before the next screen is started.
        MainActivity.mainActivityInstance.switchLogin();

        MainActivity.mainActivityInstance.popBackStack();

        // Resets the geofence alert flag so the alert can be shown again for the member who just
        // logged in.
        if (SingleAppConfig.getInstance().getHasGeofence()) {
            GeofenceManager.getInstance(MainActivity.mainActivityInstance).setGeofenceAlertDisplayed(false);
        }
        Bundle args = new Bundle();
        args.putBoolean("isDigitalKey", isDigitalKey);
        // redirect to pages
        if (login != null) {
            // With no redirect the user lands on HomeFragment with the digital key flag. With a
            // redirect, the parsed item is opened only if parsing produced one.
            if (redirectItem == null || redirectItem.length() == 0) {
                MainActivity.mainActivityInstance.startFragment(new HomeFragment(), "Home", null, args, null);
            } else {
                if (item != null) {
                    MainActivity.mainActivityInstance.navigate(item);
                }
            }
        } else {
            MenuItem item = new MenuItem();
            item.setLinkTarget("/digitalKey");
            MainActivity.mainActivityInstance.navigate(item);
        }
        // Turns the tab menu back on after login.
        MainActivity.mainActivityInstance.setTabMenu(true);

        // detect if need to send survey to server
        Utils.showSurvey(ScreenUsageComponent.ScreenUsageComponentAppLoad, "");
    }

    private void createBiometricPrompt() {
        // Callbacks run on the main thread, so they can touch the views directly.
        Executor executor = ContextCompat.getMainExecutor(MainActivity.mainActivityInstance);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Locks the form while the login request is in flight. memberLogin's onFailure and
                // showMfa enable the controls again.
                email.setEnabled(false);
                password.setEnabled(false);
                login.setEnabled(false);
                // Biometric login sends empty strings as the credentials.
                memberLogin("", "");
            }

            @Override
            public void onAuthenticationFailed() {
                // A scan that is not recognised leaves the prompt open for another try, and the
                // form is left unchanged.
                super.onAuthenticationFailed();
            }
        });

    }

    private void showBiometricPrompt() {
        // BIOMETRIC_WEAK is the only allowed authenticator, so a negative button text must be set.
        // Turning confirmation off lets a passive biometric such as a face scan succeed without an
        // extra tap.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric Authentication")
                .setSubtitle("Please authenticate to be able to login as a Member")
                .setDescription("")
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setConfirmationRequired(false)
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Asks the member, after a first successful login, whether to keep biometric login. Both
     * dialogs are not cancelable, so one of their buttons must be pressed, and every button path
     * ends in loginSuccess.
     */
    private void showBiometricChoiceAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Light_Dialog_Alert);

        // create a linear layout and create a new text view
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A custom title view holds a font icon above the question text.
        LinearLayout linearLayout = new LinearLayout(MainActivity.mainActivityInstance);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(params);
        TextView iconTextView = new TextView(MainActivity.mainActivityInstance);// Title Icon
        // vector asset
        TypefaceUtils.setTypeface(MainActivity.mainActivityInstance, iconTextView, "fonts/Streamline.ttf");
        iconTextView.setIncludeFontPadding(false);
        iconTextView.setText(Html.fromHtml("&#xfc5d;"));
        iconTextView.setBackgroundColor(Color.TRANSPARENT);
        iconTextView.setPadding(20, 20, 20, 20);
        iconTextView.setGravity(Gravity.CENTER);
        iconTextView.setTextColor(Color.BLACK);
        iconTextView.setTextSize(18);

        linearLayout.addView(iconTextView);
        TextView message = new TextView(MainActivity.mainActivityInstance);
        message.setText("Would you like to enable biometric login?");
        message.setBackgroundColor(Color.TRANSPARENT);
        message.setPadding(20, 20, 20, 20);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(Color.BLACK);
        message.setTextSize(18.0F);
        linearLayout.addView(message);

        // set the custom layout
        alert.setCustomTitle(linearLayout);
        alert.setNeutralButton("Cancel", (dialog, which) -> {
            // Cancel clears the stored member reference, so the next visit to this screen hides
            // face unlock, and then finishes the login.
            SharePersistent.getInstance().put(MainActivity.mainActivityInstance, "LAST_LOGGED_IN_MEMBER_REFERENCE", "");
            loginSuccess();
        });
        // Confirm writes nothing here and only shows a second, non-cancelable dialog whose
        // Continue button finishes the login.
        alert.setPositiveButton("Confirm", (dialog, which) -> {
            AlertDialog.Builder alertConfirm = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Light_Dialog_Alert);

            // create a linear layout and create a new text view
            LinearLayout confirmLinearLayout = new LinearLayout(MainActivity.mainActivityInstance);
            confirmLinearLayout.setOrientation(LinearLayout.VERTICAL);
            confirmLinearLayout.setLayoutParams(params);
            TextView confirmMessage = new TextView(MainActivity.mainActivityInstance);
            confirmMessage.setText("Biometric login enabled.");
            confirmMessage.setBackgroundColor(Color.TRANSPARENT);
            confirmMessage.setPadding(20, 20, 20, 20);
            confirmMessage.setGravity(Gravity.CENTER);
            confirmMessage.setTextColor(Color.BLACK);
            confirmMessage.setTextSize(18.0F);
            confirmLinearLayout.addView(confirmMessage);

            // set the custom layout
            alertConfirm.setCustomTitle(confirmLinearLayout);
            alertConfirm.setPositiveButton("Continue", (dialogOk, whichOk) -> {
                loginSuccess();
            });

            alertConfirm.setCancelable(false);
            alertConfirm.show();
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Saves the member before any navigation. The opt-in dialog appears only when biometrics are
     * available and no reference was stored when the view was built; every other case goes
     * straight to loginSuccess.
     */
    private void processMemberLogin(MemberInfo memberInfo) {
        Utils.saveMember(MainActivity.mainActivityInstance, memberInfo);
        if (hasBiometricAuthentication && (lastLoggedInReference == null || lastLoggedInReference.length() == 0)) {
            showBiometricChoiceAlert();
        } else {
            loginSuccess();
        }
    }

    /**
     * Reuses the login form for code entry. The email field takes the code, the password row and
     * the links are hidden, and the login button is rebound to verify the code. memberInfo from
     * the first response is captured for both verifyMfa and sendVerification.
     */
    private void showMfa(MemberInfo memberInfo) {
        loginTitle.setText(MainActivity.mainActivityInstance.getString(R.string.additional_security_verification));
        String mfaMessage = memberInfo.getUserMessage();
        // A server message is shown if present; otherwise the standard notice that a code was
        // emailed is used.
        if(mfaMessage == null || mfaMessage.length() <= 0) {
            mfaMessage = MainActivity.mainActivityInstance.getString(R.string.mfa_email_sent);
        }
        loginContent.setText(mfaMessage);
        loginContent.setVisibility(View.VISIBLE);
        loginPasswordCode.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        registerLink.setVisibility(View.GONE);
        forgotPasswordLink.setVisibility(View.GONE);
        resLookupLabel.setVisibility(View.GONE);

        loginUserNameCode.setText(Html.fromHtml("&#xe01b;"));
        email.setHint(MainActivity.mainActivityInstance.getString(R.string.enter_verification_code));
        // Clears the identifier and the password, so the field starts empty for the code.
        email.setText("");
        // The fields may still be disabled from a biometric attempt, so they are enabled again for
        // code entry.
        if(!email.isEnabled()) {
            email.setEnabled(true);
        }
        password.setText("");
        if(!login.isEnabled()) {
            login.setEnabled(true);
        }
        // Replaces the onClick listener for this button. From here on, taps go to verifyMfa with
        // the captured member instead of the credential checks.
        login.setOnClickListener((v) -> verifyMfa(memberInfo));
        login.setText(MainActivity.mainActivityInstance.getString(R.string.verify));

        // Face unlock is hidden during the MFA step.
        faceUnlockContainer.setVisibility(View.GONE);

        // The resend button appears only in the MFA step and requests a new code for the same
        // member.
        resendVerificationCode.setVisibility(View.VISIBLE);
        resendVerificationCode.setOnClickListener((v) -> sendVerification(memberInfo));
    }

    /**
     * Checks locally before calling the server. An empty code, or a member with no ID or auth
     * token, shows a validation alert and sends no request.
     */
    private void verifyMfa(MemberInfo member) {
        String message = null;
        if(email.getText() == null || email.getText().length() == 0) {
            message = MainActivity.mainActivityInstance.getString(R.string.please_enter_verification);
        }
        else if(member.getMemberId() == null || member.getMemberId().length() == 0 || member.getMemberAuthToken() == null || member.getMemberAuthToken().length() == 0) {
            message = MainActivity.mainActivityInstance.getString(R.string.unable_to_verify);
        }

        if(message != null)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(MainActivity.mainActivityInstance.getString(R.string.validation_alert))
                    .setMessage(message)
                    .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, whichButton) -> {
                        dialog.dismiss();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return;
        }

        // The button is disabled while the request runs, which blocks repeated taps. Both
        // callbacks restore it.
        login.setText(MainActivity.mainActivityInstance.getString(R.string.verifying));
        login.setEnabled(false);

        MembersAPI membersAPI = new MembersAPI(MainActivity.mainActivityInstance);
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            public void onSuccess(ModelResult response) {
                login.setText(MainActivity.mainActivityInstance.getString(R.string.verify));
                login.setEnabled(true);
                MemberInfo memberInfo = (MemberInfo)response.getObj();
                // A verification counts as successful only when the response has both a non-empty
                // member token and a non-empty member ID.
                if (memberInfo != null && memberInfo.getMemberToken() != null && memberInfo.getMemberToken().length() > 0 && memberInfo.getMemberId() != null && memberInfo.getMemberId().length() > 0) {
                    // When the server allows opting out and supplies a message, the member chooses
                    // to keep MFA (Continue, true) or opt out (OPT OUT, false). Either way,
                    // processMemberLogin runs after memberMfaOptout replies, whether that call
                    // succeeds or fails.
                    if(memberInfo.getAllowMfaOptout() && memberInfo.getUserMessage() != null && memberInfo.getUserMessage().length() > 0) {
                        new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                                .setTitle("")
                                .setMessage(memberInfo.getUserMessage())
                                .setPositiveButton(R.string.continue_button, (dialog, whichButton) -> {
                                    Progresser.show(MainActivity.mainActivityInstance, "");
                                    DefaultHttpCallback callback = new DefaultHttpCallback() {
                                        public void onSuccess(ModelResult response) {
                                            Progresser.close();
                                            processMemberLogin(memberInfo);
                                        }

                                        public void onFailure(int errorCode, String errorMsg) {
                                            Progresser.close();
                                            processMemberLogin(memberInfo);
                                        }
                                    };

                                    // The opt-out call uses the tokens and reference from the
                                    // first login response, `member`. The processMemberLogin calls
                                    // use the verified `memberInfo`.
                                    membersAPI.memberMfaOptout(member.getMemberToken(), member.getMemberAuthToken(), member.getMemberReference(), member.getMemberId(), true, callback);
                                })
                                .setNegativeButton("OPT OUT", (dialog, whichButton) -> {
                                    Progresser.show(MainActivity.mainActivityInstance, "");
                                    DefaultHttpCallback callback = new DefaultHttpCallback() {
                                        public void onSuccess(ModelResult response) {
                                            Progresser.close();
                                            processMemberLogin(memberInfo);
                                        }

                                        public void onFailure(int errorCode, String errorMsg) {
                                            Progresser.close();
                                            processMemberLogin(memberInfo);
                                        }
                                    };

                                    membersAPI.memberMfaOptout(member.getMemberToken(), member.getMemberAuthToken(), member.getMemberReference(), member.getMemberId(), false, callback);
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                        return;
                    }
                    // Proceeds to the normal post-login flow when no opt-out choice is offered.
                    processMemberLogin(memberInfo);
                }
                else if(memberInfo != null && memberInfo.getUserMessage() != null && memberInfo.getUserMessage().length() > 0)
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("")
                            .setMessage(memberInfo.getUserMessage())
                            .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, whichButton) -> {
                                dialog.dismiss();
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else {
                    // With neither tokens nor a message, the generic invalid-code alert is shown.
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("")
                            .setMessage(MainActivity.mainActivityInstance.getString(R.string.invalid_verification_code))
                            .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, whichButton) -> {
                                dialog.dismiss();
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            // Any transport or server failure is reported as an invalid code, and the button is
            // re-enabled for another try.
            public void onFailure(int errorCode, String errorMsg) {
                login.setText(MainActivity.mainActivityInstance.getString(R.string.verify));
                login.setEnabled(true);
                String message = MainActivity.mainActivityInstance.getString(R.string.invalid_verification_code);
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, whichButton) -> {
                            dialog.dismiss();
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        };

        // The text in the email field is sent as the verification code, together with the member
        // token, ID and auth token from the first login.
        membersAPI.memberValidateLogin(member.getMemberToken(), false, member.getMemberId(), member.getMemberAuthToken(), email.getText().toString(), callback);
    }

    /**
     * Shows a progress indicator and asks the server to issue a new passcode using the member ID
     * and auth token. Each outcome closes the indicator and shows a dialog.
     */
    private void sendVerification(MemberInfo memberInfo) {
        Progresser.show(MainActivity.mainActivityInstance, "");

        MembersAPI membersAPI = new MembersAPI(MainActivity.mainActivityInstance);
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            public void onSuccess(ModelResult response) {
                Progresser.close();
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("")
                        .setMessage(MainActivity.mainActivityInstance.getString(R.string.passcode_sent))
                        .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, whichButton) -> {
                            dialog.dismiss();
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

            public void onFailure(int errorCode, String errorMsg) {
                Progresser.close();
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(MainActivity.mainActivityInstance.getString(R.string.passcode_issue_alert))
                        .setMessage(MainActivity.mainActivityInstance.getString(R.string.error_issuing_passcode))
                        .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, whichButton) -> {
                            dialog.dismiss();
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        };

        membersAPI.memberIssuePasscode(memberInfo.getMemberId(), memberInfo.getMemberAuthToken(), callback);
    }

    /**
     * Opens the reservations screen without a member login. preventClose is set on the item, and
     * the item is passed both as JSON under "itemJson" and as the menu item argument of
     * startFragment.
     */
    private void handleResLookupTap() {
        MenuItem menuItem = new MenuItem();
        menuItem.setLinkTarget("/reservations");
        menuItem.setPreventClose(true);
        Gson builder = new GsonBuilder().create();
        String params = builder.toJson(menuItem);
        Bundle args = new Bundle();
        args.putString("itemJson", params);
        ((MainActivity) getActivity()).startFragment(new ReservationFragment(), "Reservations", menuItem, args, null);
    }
}
