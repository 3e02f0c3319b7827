package com.seltetor.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltetor.R;
import com.seltetor.fragments.reservations.ReservationListFragment;

import org.junit.Test;

/** /reservations with a member logged in: the member's reservations from the backend. */
public class ReservationListTest extends ReservationsTestBase {

    @Test
    public void memberSeesTheirReservations() {
        logIn("ann.lee@mail.example", "harbour1");
        assertEquals(ReservationListFragment.class, open("/reservations").getClass());
        run(5000, () -> top().getView().<android.widget.ListView>findViewById(R.id.list).getAdapter().getCount() > 2);
        String rows = rows(R.id.list);
        assertTrue(rows, rows.contains("Ann Lee") && rows.contains("48213") && rows.contains("51877"));
        assertTrue(rows, !rows.contains("39002")); // another member's
    }
}
