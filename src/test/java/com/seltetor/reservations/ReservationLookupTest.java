package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.demo.DemoCheckInFragment;
import com.seltetor.fragments.folio.FolioChargesListFragment;
import com.seltetor.fragments.reservations.ReservationDetailFragment;
import com.seltetor.fragments.reservations.ReservationFragment;

import org.junit.Test;

/** /reservations without a member: lookup by last name + confirmation number, the detail, its folio charges, its links, the demo stay. */
public class ReservationLookupTest extends ReservationsTestBase {

    @Test
    public void lookupShowsTheReservationDetail() {
        assertEquals(ReservationFragment.class, open("/reservations").getClass());
        lookUp("Lee", "48213");
        assertEquals(ReservationDetailFragment.class, top().getClass());
        String shown = screenTexts();
        for (String text : new String[]{"Ann Lee", "48213", "Harbour King", "412", "$687.00", "$229.00", "$458.00"})
            assertTrue(text + " in\n" + shown, shown.contains(text));
    }

    @Test
    public void unknownReservationShowsTheBackendsMessage() {
        open("/reservations");
        lookUp("Lee", "99999");
        assertEquals(ReservationFragment.class, top().getClass());
        assertTrue(dialogText(), dialogText().contains("No reservation matches that last name and confirmation number."));
    }

    @Test
    public void folioChargesListTheReservationsCharges() {
        open("/reservations");
        lookUp("Lee", "48213");
        top().getView().findViewById(R.id.folio_charges_button).performClick();
        run(5000, () -> top() instanceof FolioChargesListFragment && screenTexts().contains("$293.50"));
        assertEquals(FolioChargesListFragment.class, top().getClass());
        assertTrue(screenTexts(), screenTexts().contains("$293.50") && screenTexts().contains("$229.00")); // charged, paid
        String rows = rows(R.id.folioCharges_list);
        for (String text : new String[]{"Room charge", "T-1", "Harbour Grill", "$64.50", "Deposit"})
            assertTrue(text + " in\n" + rows, rows.contains(text));
    }

    @Test
    public void modifyOpensTheHotelsPageAndFillsItWithTheReservation() {
        open("/reservations");
        lookUp("Lee", "48213");
        top().getView().findViewById(R.id.modify).performClick();
        run(5000, () -> top() instanceof CustomPageLinkFragment && shadowOf((WebView) top().getView().findViewById(R.id.webview)).getLastLoadedUrl() != null);
        WebView web = top().getView().findViewById(R.id.webview);
        assertEquals(backend.getUrl() + "/stay/modify", shadowOf(web).getLastLoadedUrl());
        AppStart.loadPages(web); // the page finishes: the fragment runs the reservation's script on it
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("f.ConfirmationNumber.value = '48213'; f.LastName.value = 'Lee'"));
    }

    @Test
    public void demoCheckInAsksForTheGuestsNameThenShowsOnlyItsSuccess() {
        open("/reservations");
        lookUp("Demo", "1111122222");
        top().getView().findViewById(R.id.check_in).performClick();
        run(3000, () -> top() instanceof DemoCheckInFragment);
        View form = top().getView();
        form.findViewById(R.id.demo_check_in_security_deposit_checkbox).performClick();
        form.findViewById(R.id.demo_check_in_submit).performClick();
        assertTrue(dialogText(), dialogText().contains("Please enter full name!"));
        ((EditText) form.findViewById(R.id.demo_check_in_name_text)).setText("Sam Demo");
        form.findViewById(R.id.demo_check_in_submit).performClick();
        run(8000, () -> form.findViewById(R.id.demo_check_in_success_view).isShown());
        assertTrue(screenTexts(), screenTexts().startsWith("Confirmation Number: 1111122222\nGuest Name: Sam Demo\nRoom Name: Harbour King\n"));
    }
}
