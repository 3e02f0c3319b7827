package com.seltetor.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.fragments.member.MemberCardFragment;
import com.seltetor.fragments.member.MemberRegisterFragment;
import com.seltetor.fragments.welcome.ForgotPwdFragment;
import com.seltetor.start.AppScreenBase;
import com.seltetor.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The member card, forgotten password and registration screens, reached as the app reaches them. */
public class MemberScreensTest extends AppScreenBase {

    @Test
    public void memberCardShowsTheMemberAndItsCodes() {
        start();
        login("ann.lee@mail.example", "harbour1");
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL), () -> true); // no biometrics

        assertTrue(open("/memberCard") instanceof MemberCardFragment);
        AppStart.run(5000, () -> shows("Ann Lee"));
        assertTrue(shown(), shows("Ann Lee") && shows("MREF-1001"));
        assertEquals(View.VISIBLE, view(R.id.member_card_barCode_image).getVisibility());
        assertNotNull(((ImageView) view(R.id.member_card_barCode_image)).getDrawable());

        tap(view(R.id.member_card_qrcode_btn), () -> view(R.id.member_card_qrCode_image).getVisibility() == View.VISIBLE);
        assertTrue(((ImageView) view(R.id.member_card_qrCode_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, view(R.id.member_card_barCode_image).getVisibility());
    }

    @Test
    public void forgotPasswordSendsTheLinkOrSaysNoMemberHasTheEmail() {
        start();
        open("/login");
        tap(view(R.id.forgot_password_link), () -> top() instanceof ForgotPwdFragment);
        assertTrue(top() instanceof ForgotPwdFragment);

        type(R.id.email, "nobody@mail.example");
        tap(view(R.id.login), () -> shows("No member has the email nobody@mail.example."));
        assertTrue(shown(), shows("No member has the email nobody@mail.example."));

        type(R.id.email, "ann.lee@mail.example");
        tap(view(R.id.login), () -> shows("A link to reset your password was sent to ann.lee@mail.example."));
        assertTrue(shown(), shows("A link to reset your password was sent to ann.lee@mail.example."));
    }

    @Test
    public void registrationMakesANewMemberAndLogsIn() {
        start();
        AppStart.run(3000, () -> menuShows("Register"));
        tapText(activity.getSlidingView(), "Register", () -> top() instanceof MemberRegisterFragment);
        assertTrue(top() instanceof MemberRegisterFragment);
        AppStart.run(3000, () -> false); // countries and states from the member config

        type(R.id.member_register_firstName_text, "Mia");
        type(R.id.member_register_lastName_text, "Chen");
        type(R.id.member_register_address_text, "5 Bow Street");
        type(R.id.member_register_postalCode_text, "03801");
        type(R.id.member_register_city_text, "Portsmouth");
        type(R.id.member_register_email_text, "mia.chen@mail.example");
        type(R.id.member_register_phone_text, "+1 603 555 0199");
        type(R.id.member_register_password_text, "mooring9");
        type(R.id.member_register_confirmPassword_text, "mooring9");
        tap(view(R.id.member_register_register_button), () -> true);
        assertTrue(shown(), shows("Please enter Date of Birth"));

        tap(view(R.id.member_register_dateOfBirth_button), () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 17);
        tap(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE), () -> true);
        tap(view(R.id.member_register_register_button), () -> Utils.isMemberLogin(activity));

        assertTrue(shown(), Utils.isMemberLogin(activity));
        assertTrue(Utils.getSharePersistent(activity, "MEMBER_REFERENCE").startsWith("MREF-2"));
        assertEquals("Chen", AppStart.backend.writes("/members/register").get(0).get("LastName"));
    }
}
