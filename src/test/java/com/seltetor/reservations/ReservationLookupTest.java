package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltetor.R;
import com.seltetor.fragments.folio.FolioChargesListFragment;
import com.seltetor.fragments.reservations.ReservationDetailFragment;
import com.seltetor.fragments.reservations.ReservationFragment;

import org.junit.Test;

/** /reservations without a member: lookup by last name + confirmation number, the detail, its folio charges. */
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
}
