package com.seltetor.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltetor.R;
import com.seltetor.fragments.plan.ItineraryBuilderFirstTimeFragment;
import com.seltetor.fragments.plan.ItineraryBuilderFragment;
import com.seltetor.fragments.plan.PackingListFragment;
import com.seltetor.fragments.plan.PlanFragment;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.ItineraryItem;

import org.junit.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** The plan screens: plan menu, packing list, itinerary builder, and emailing a list through EmailApi. */
public class PlanTest extends MultiTestBase {

    private Map<String, String> lastEmail() {
        List<Map<String, String>> sent = backend.writes("/email");
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void planOpensThePackingListWhoseItemsAreEmailed() {
        start(false);
        open("/plan");
        assertTrue(top() instanceof PlanFragment);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Plan Your Trip"));
        top().getView().findViewById(R.id.packing_list_helper).performClick();
        run(1000, () -> top() instanceof PackingListFragment);
        assertTrue(top() instanceof PackingListFragment);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Packing List"));

        top().getView().findViewById(R.id.add_item).performClick();
        answerDialog("Sunscreen");
        assertTrue(rows(R.id.list).contains("Sunscreen"));

        int before = backend.writes("/email").size();
        top().getView().findViewById(R.id.email_list).performClick();
        answerDialog("not-an-email");
        assertEquals("Error\nPlease enter a valid email address.\nOK\n", dialogText());
        assertEquals(before, backend.writes("/email").size());

        top().getView().findViewById(R.id.email_list).performClick();
        answerDialog("ann.lee@mail.example");
        run(8000, () -> dialogText() != null && dialogText().contains("sent"));
        assertEquals("Success\nPackingList email sent to ann.lee@mail.example.\nOK\n", dialogText());
        assertEquals("PackingList", lastEmail().get("EmailType"));
        assertTrue(lastEmail().get("EmailContents"), lastEmail().get("EmailContents").contains("\"ContentName\":\"Sunscreen\""));
    }

    @Test
    public void itineraryShowsItsItemsAndEmailsThem() {
        start(false);
        ItineraryListManager.getManager().removeAllItems(activity);
        open("/my-itinerary");
        assertTrue(top() instanceof ItineraryBuilderFirstTimeFragment);

        ItineraryListManager.getManager().saveListingItem(activity, new Date(), new ItineraryItem("Harbour cruise"));
        open("/my-itinerary");
        assertTrue(top() instanceof ItineraryBuilderFragment);
        assertTrue(rows(R.id.list).contains("Harbour cruise"));

        top().getView().findViewById(R.id.email_list).performClick();
        answerDialog("ann.lee@mail.example");
        run(8000, () -> dialogText() != null && dialogText().contains("sent"));
        assertEquals("Success\nItineraryList email sent to ann.lee@mail.example.\nOK\n", dialogText());
        assertEquals("ItineraryList", lastEmail().get("EmailType"));
        assertTrue(lastEmail().get("EmailContents"), lastEmail().get("EmailContents").contains("\"ContentName\":\"Harbour cruise\""));

        ItineraryListManager.getManager().removeAllItems(activity); // a deleted list reads back as none, as after a concierge request
        activity.startFragment(new ItineraryBuilderFragment(), "Plan-Itinerary Builder", null, null, null);
        run(1000, () -> top() instanceof ItineraryBuilderFragment);
        top().getView().findViewById(R.id.email_list).performClick();
        answerDialog("ann.lee@mail.example");
        run(8000, () -> dialogText() != null && dialogText().contains("sent"));
        assertEquals("Success\nItineraryList email sent to ann.lee@mail.example.\nOK\n", dialogText());
    }
}
