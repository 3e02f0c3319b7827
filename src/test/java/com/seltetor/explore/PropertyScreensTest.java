package com.seltetor.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.seltetor.R;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.property.ContactPropertyFragment;
import com.seltetor.fragments.property.PropertyAccomodationDetailFragment;
import com.seltetor.fragments.property.PropertyAccomodationFragment;
import com.seltetor.fragments.property.PropertyAmenitiesFragment;
import com.seltetor.fragments.property.PropertyDetailFragment;
import com.seltetor.fragments.property.PropertyFragment;
import com.seltetor.fragments.property.PropertyOfferFragment;
import com.seltetor.fragments.property.PropertyUnitDetailFragment;
import com.seltetor.models.MenuItem;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

/** The property and concierge jobs, each opened through MainActivity.navigate by its link target. */
public class PropertyScreensTest extends ExploreTestBase {

    @Test
    public void hotelInfoTilesOpenTheDetails() {
        open("/hotel-info", "About the Hotel");
        assertTrue(top() instanceof PropertyFragment);
        tap("About the Hotel");
        run(8000, () -> top() instanceof PropertyDetailFragment && texts().contains("3:00 PM"));
        assertTrue(texts().toString(), texts().containsAll(List.of("Seltetor Harbour Hotel", "1 Quay Street\nPortsmouth, NH 03801", "11:00 AM")));
    }

    @Test
    public void amenitiesLoadTheirHtml() {
        open("/amenities", null);
        assertTrue(top() instanceof PropertyAmenitiesFragment);
        WebView web = top().getView().findViewById(R.id.amentites_content);
        run(8000, () -> Shadows.shadowOf(web).getLastLoadData() != null);
        assertTrue(Shadows.shadowOf(web).getLastLoadData().data.contains("Heated pool"));
    }

    @Test
    public void accommodationsListRoomTypesAndOpenAUnit() {
        open("/accommodations", "Harbour King");
        assertTrue(top() instanceof PropertyAccomodationFragment);
        assertTrue(texts().contains("Double Queen"));
        tap("Harbour King"); // the row (its one unit) handles the tap
        run(8000, () -> top() instanceof PropertyUnitDetailFragment && texts().contains("412"));
        assertTrue(texts().toString(), texts().contains("Corner room"));
        activity.onBackPressed();
        run(8000, () -> top() instanceof PropertyAccomodationFragment && find("Harbour Suite") != null);
        tap("Harbour Suite"); // no units: the room type's details come from the backend
        run(8000, () -> top() instanceof PropertyAccomodationDetailFragment && texts().contains("Suite with a terrace."));
        assertTrue(texts().toString(), texts().contains("Suite with a terrace."));
    }

    @Test
    public void offersListAndSignupChecksTheEmail() {
        open("/special-offers", "Stay 3, pay 2");
        assertTrue(top() instanceof PropertyOfferFragment);
        assertTrue(texts().contains("Third night free."));
        EditText field = (EditText) findIn(R.id.email); // in the list's header

        field.setText("");
        findIn(R.id.sign_up).performClick();
        assertEquals(activity.getString(R.string.prompt_require_email), dialogText());
        field.setText("guest.at.example");
        findIn(R.id.sign_up).performClick();
        assertEquals(activity.getString(R.string.prompt_invalid_email), dialogText());

        field.setText("new.guest@mail.example");
        findIn(R.id.sign_up).performClick();
        run(8000, () -> "You are signed up for our offers.".equals(dialogText()));
        assertEquals("You are signed up for our offers.", dialogText());
        assertEquals("", field.getText().toString());
        field.setText("new.guest@mail.example"); // the backend answers Success=false for a second signup
        findIn(R.id.sign_up).performClick();
        run(8000, () -> String.valueOf(dialogText()).contains("already signed up"));
        assertEquals("new.guest@mail.example is already signed up.", dialogText());
    }

    @Test
    public void contactOffersCallAndEmailToTheHotel() {
        open("/contact-hotel", null);
        assertTrue(top() instanceof ContactPropertyFragment);
        run(8000, () -> findIn(R.id.send_email_button).isShown());
        assertTrue(findIn(R.id.call_now_button).isShown());
        findIn(R.id.send_email_button).performClick();
        Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:stay@seltetor.example?"));
    }

    @Test
    public void conciergeSendsTheRequestByEmail() {
        activity.getPreferences(0).edit().putString("confirmationNumber", "48213").putString("lastName", "Lee").commit();
        MenuItem concierge = new MenuItem();
        concierge.setLinkTarget("/concierge");
        activity.navigate(concierge);
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStackImmediate(); // the guest leaves before the reservation comes
        run(3000, () -> false);
        open("/concierge", null);
        assertTrue(top() instanceof ConciergeFragment);
        run(8000, () -> texts().contains("Managing Your Reservation 48213"));
        EditText request = (EditText) findIn(R.id.concierge_request_content);

        findIn(R.id.continue_button).performClick(); // no request typed
        assertEquals(activity.getString(R.string.concierge_please_enter_a_request), dialogText());

        request.setText("Extra pillows, please.");
        findIn(R.id.continue_button).performClick();
        run(8000, () -> String.valueOf(dialogText()).startsWith("ConciergeRequest"));
        assertEquals("ConciergeRequest email sent to stay@seltetor.example.", dialogText());
        Map<String, String> sent = backend.writes("/email").get(backend.writes("/email").size() - 1);
        assertEquals("Extra pillows, please.", sent.get("DataToSend"));
        assertEquals("48213", sent.get("ConfirmationNumber"));
    }

    private android.view.View findIn(int id) {
        return top().getView().findViewById(id);
    }
}
