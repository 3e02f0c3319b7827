package com.seltetor.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.start.AppScreenBase;
import com.seltetor.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

import java.util.List;
import java.util.Map;

/** Member login on the /login screen: password, the checks on the fields, MFA passcode and opt-out, biometrics, logout. */
public class LoginTest extends AppScreenBase {

    @Test
    public void loginSavesTheMemberAndTheMenuOffersLogout() {
        start();
        login("ann.lee@mail.example", "harbour1");

        assertTrue(Utils.isMemberLogin(activity));
        assertEquals("MREF-1001", Utils.getSharePersistent(activity, "MEMBER_REFERENCE"));
        // Robolectric's device has biometrics: the app offers biometric login first; Cancel declines it
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL), () -> top() instanceof HomeFragment);
        assertTrue(shown(), top() instanceof HomeFragment);
        assertFalse(menuShows("Log In"));

        // the config's settings screen holds Log Out: the menu's Settings item opens it
        tapText(activity.getSlidingView(), "Settings", () -> true);
        tapText(activity.getWindow().getDecorView(), "Log Out", () -> !Utils.isMemberLogin(activity));
        assertFalse(Utils.isMemberLogin(activity));
        AppStart.run(3000, () -> menuShows("Log In"));
        assertTrue(menuShows("Log In"));
    }

    @Test
    public void anEmptyFieldShowsItsMessage() {
        start();
        open("/login");
        tap(view(R.id.login), () -> true);
        assertTrue(shown(), shows("Please enter your user name."));

        type(R.id.email, "ann.lee@mail.example");
        tap(view(R.id.login), () -> true);
        assertTrue(shown(), shows("Please enter your password."));
        assertFalse(Utils.isMemberLogin(activity));
    }

    @Test
    public void aWrongPasswordShowsTheBackendsMessage() {
        start();
        login("ann.lee@mail.example", "wrong");
        assertTrue(shown(), shows("The email or password is incorrect."));
        assertFalse(Utils.isMemberLogin(activity));
        assertTrue(top() instanceof LoginFragment);
    }

    @Test
    public void mfaAsksForThePasscodeSentAndOffersOptOut() {
        start();
        login("raj.patel@mail.example", "secure22");
        assertFalse(Utils.isMemberLogin(activity));
        assertTrue(shown(), shows("Additional Security Verification"));
        assertTrue(shown(), shows("A passcode was sent to raj.patel@mail.example."));

        List<Map<String, String>> outbox = AppStart.backend.writes("outbox");
        type(R.id.email, outbox.get(outbox.size() - 1).get("Code"));
        tap(view(R.id.login), () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown(), shows("Keep using a passcode at login?"));

        tap(keep.getButton(DialogInterface.BUTTON_NEGATIVE), () -> Utils.isMemberLogin(activity)); // OPT OUT
        assertEquals("MREF-1002", Utils.getSharePersistent(activity, "MEMBER_REFERENCE"));
    }

    @Test
    public void withBiometricsTheLoginOffersBiometricLogin() {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        start();
        login("ann.lee@mail.example", "harbour1");
        assertTrue(shown(), shows("Would you like to enable biometric login?"));

        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE), () -> true); // Confirm
        assertTrue(shown(), shows("Biometric login enabled."));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE), () -> top() instanceof HomeFragment);
        assertTrue(top() instanceof HomeFragment);
        assertEquals("MREF-1001", Utils.getSharePersistent(activity, "LAST_LOGGED_IN_MEMBER_REFERENCE"));

        // the login screen now offers biometric re-login of that member (the prompt itself is the device's)
        open("/login");
        assertEquals(View.VISIBLE, view(R.id.login_face_unlock_container).getVisibility());
    }
}
