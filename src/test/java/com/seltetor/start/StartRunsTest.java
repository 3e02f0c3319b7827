package com.seltetor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.seltetor.AppStart;
import com.seltetor.fragments.book.CustomPageContentFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.member.MemberCardFragment;
import com.seltetor.fragments.reservations.ReservationFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What the start reaches the app's own way: a custom page tile, a settings-menu item, a custom-scheme link. */
public class StartRunsTest extends AppScreenBase {

    @Test
    public void customPageTileShowsItsContent() {
        start();
        open("/hotel-info");
        AppStart.tap(activity, "Spa Menu"); // its page content comes from PageContentAPI, shown when the web view has loaded
        assertTrue(shown(), top() instanceof CustomPageContentFragment && shows("[web] <h1>Spa menu</h1><p>Massages from $90.</p>"));
    }

    @Test
    public void menuItemOpensTheMemberCard() {
        start();
        login("ann.lee@mail.example", "harbour1");
        AppStart.tap(activity, "menu_button");
        AppStart.tap(activity, "Member card");
        assertTrue(shown(), top() instanceof MemberCardFragment && shows("MREF-1001"));
    }

    @Test
    public void customSchemeLinkOpensItsScreenWithItsValues() { // the welcome packet page carries the link's reservation
        activity = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("metropolitan://app?link=/welcomepacket&confirmationnumber=48213&lastname=Lee")), true);
        assertTrue(shown(), top() instanceof CustomPageLinkFragment && shown().contains("&confirmationnumber=48213&lastname=Lee&"));
    }

    @Test
    public void welcomePacketLinkWithoutItsReservationAsksForIt() { // as a push tap hands it on: the link alone
        start();
        AppStart.controller.newIntent(new Intent().putExtra("link", "/welcomepacket"));
        AppStart.run(3000, () -> false);
        assertTrue(shown(), top() instanceof ReservationFragment);
    }

    @Test
    public void outsideLinkToAWebsiteGetsNoDeviceToken() {
        activity = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("metropolitan://app?link=/go-to-website?url=https://example.org/spa")), true);
        assertTrue(shown(), top() instanceof CustomPageLinkFragment && shown().contains("example.org/spa") && !shown().contains("appAppendedDeviceToken"));
    }

    @Test
    public void linkWithoutALinkParameterOrQueryStillOpensTheApp() {
        activity = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("metropolitan://app?confirmationnumber=48213")), true);
        assertTrue(shown(), top() != null);
        activity = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("metropolitan://app?link=/go-to-website")), true);
        assertTrue(shown(), top() != null && !(top() instanceof CustomPageLinkFragment));
    }

    @Test
    public void gatedCustomLinkOpensItsPageForAMember() {
        start();
        login("ann.lee@mail.example", "harbour1");
        AppStart.controller.newIntent(new Intent().putExtra("link", "/custom&customId=5").putExtra("gatedLink", true));
        AppStart.run(3000, () -> false);
        assertTrue(shown(), top() instanceof CustomPageContentFragment);
    }

    @Test
    public void pausingAndResumingKeepsOneKeysReceiver() {
        start();
        AppStart.controller.pause().resume().pause().resume();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("configureKeys")).count());
    }
}
