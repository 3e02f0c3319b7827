package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import com.seltetor.R;
import com.seltetor.fragments.digitalKey.DigitalKeyAddFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyConfirmationFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyDisclaimerFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyRevokeFragment;
import com.seltetor.fragments.digitalKey.DigitalKeySuccessFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyValidationFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** /digitalKey: lookup, disclaimer, validation code by email, key creation; /digitalKeyAdd: the devices holding a key. */
public class DigitalKeyTest extends ReservationsTestBase {

    @Before
    public void bluetoothOnAndAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    private void tap(int id) {
        top().getView().findViewById(id).performClick();
        run(5000, () -> false);
    }

    private void enterCode(String code) {
        ((EditText) top().getView().findViewById(R.id.enter_confirmation_code)).setText(code);
        tap(R.id.digital_key_confirm_continue_button);
    }

    @Test
    public void validationCodeByEmailGivesTheKey() {
        open("/digitalKey");
        lookUp("Lee", "48213");
        assertEquals(DigitalKeyDisclaimerFragment.class, top().getClass());
        tap(R.id.digital_key_disclaimer_checkbox);
        tap(R.id.digital_key_disclaimer_accept);
        assertEquals(DigitalKeyValidationFragment.class, top().getClass());
        tap(R.id.validate_by_email_button);
        assertEquals(DigitalKeyConfirmationFragment.class, top().getClass());
        String code = backend.writes("outbox").get(0).get("Code");
        assertEquals("ann.lee@mail.example", backend.writes("outbox").get(0).get("To"));

        enterCode(code.equals("000000") ? "111111" : "000000");
        assertEquals(DigitalKeyConfirmationFragment.class, top().getClass());
        assertTrue(dialogText(), dialogText().contains("The validation code is incorrect."));

        enterCode(code);
        assertEquals(DigitalKeySuccessFragment.class, top().getClass());
        assertEquals("48213", backend.writes("/digitalkeysreservation/checkforkey").get(0).get("ConfirmationNumber"));
        assertTrue(screenTexts(), screenTexts().contains("Opening door 412") && screenTexts().contains("Room number: 412"));
        assertNull(dialogText()); // the key was created
    }

    @Test
    public void shareBySmsSendsTheCountryCodeBeforeTheNumber() {
        open("/reservations");
        lookUp("Lee", "48213");
        open("/digitalKeyAdd");
        ((EditText) top().getView().findViewById(R.id.digital_key_add_phone)).setText("6035550100");
        tap(R.id.digital_key_add_sendSms_button);
        assertEquals("16035550100", backend.writes("/digitalkeysreservationaccess/sendaccesscode").get(0).get("Phone"));
    }

    @Test
    public void devicesHoldingTheKeyAreListed() {
        open("/reservations");
        lookUp("Lee", "48213");
        assertEquals(DigitalKeyAddFragment.class, open("/digitalKeyAdd").getClass());
        tap(R.id.digital_key_add_revokeKey_button);
        assertEquals(DigitalKeyRevokeFragment.class, top().getClass());
        assertTrue(rows(R.id.digital_key_revoke_keys_list), rows(R.id.digital_key_revoke_keys_list).contains("ann.lee@mail.example"));
    }
}
