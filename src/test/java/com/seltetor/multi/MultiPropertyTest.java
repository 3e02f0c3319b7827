package com.seltetor.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.fragments.multi.MultiHotelDirectoryFragment;
import com.seltetor.fragments.multi.MultiHotelSearchFragment;
import com.seltetor.fragments.multi.MultiWebViewFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.utils.Utils;

import org.junit.Test;

/** Multi-property mode: the multi home, directory, search, choosing a property and the portal login. */
public class MultiPropertyTest extends MultiTestBase {

    /** Opens a link target as a deep link does: MainActivity keeps it, reloads the multi home, which goes there. */
    private void go(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("metropolitan://to?link=" + link)));
        run(8000, () -> !(top() instanceof MultiHomeFragment) && top().getView() != null);
        run(1500, () -> false);
    }

    private void waitForSingleApp() {
        run(10000, () -> top() instanceof HomeFragment);
    }

    @Test
    public void homeListsPropertiesAndChoosingOneLoadsItsApp() {
        start(true);
        assertTrue(top() instanceof MultiHomeFragment);
        String shown = screenTexts();
        assertTrue(shown, shown.contains("Seltetor Harbour Hotel\nPortsmouth, NH\nSeltetor Lighthouse Inn\nKennebunkport, ME"));
        assertTrue(shown, shown.contains("Login") && shown.contains("Sign Up"));

        tapText("Seltetor Lighthouse Inn");
        waitForSingleApp();
        assertTrue(String.valueOf(top()), top() instanceof HomeFragment);
        assertEquals("SeltetorLighthouse", AppConfig.getInstance().getClientName());
        String own = "Seltetor Lighthouse Inn\n12 Ocean Avenue, Kennebunkport, ME 04046"; // its own config, not the Harbour Hotel's
        run(5000, () -> screenTexts().contains(own));
        assertTrue(screenTexts(), screenTexts().contains(own));
    }

    @Test
    public void searchWidgetOpensTheChosenHotelsBookingForTheDates() {
        start(true);
        View search = top().getView().findViewById(R.id.multiMainSearchButton);
        search.performClick();
        run(500, () -> dialogText() != null);
        assertEquals("Please fill in all fields.\nOK\n", dialogText());
        assertTrue(top() instanceof MultiHomeFragment);

        Spinner hotels = top().getView().findViewById(R.id.multiMainPropertiesSpinner);
        hotels.setSelection(1);
        hotels.getOnItemSelectedListener().onItemSelected(hotels, null, 1, 1);
        search.performClick();
        run(3000, () -> top() instanceof MultiWebViewFragment);
        String today = new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date());
        WebView web = top().getView().findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/book?arrive=" + today + "&depart=" + today, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void directoryListsCategoriesThenOpensTheOnlyPropertyOfOne() {
        start(true);
        go("/hotel-directory");
        assertTrue(top() instanceof MultiHotelDirectoryFragment);
        String shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Our hotels") && shown.contains("NEW HAMPSHIRE") && shown.contains("MAINE"));

        tapText("NEW HAMPSHIRE");
        waitForSingleApp();
        assertTrue(String.valueOf(top()), top() instanceof HomeFragment);
        assertEquals("Seltetor", AppConfig.getInstance().getClientName());
    }

    @Test
    public void searchFiltersPropertiesByText() {
        start(true);
        go("/multi-search");
        assertTrue(top() instanceof MultiHotelSearchFragment);
        ((SearchView) top().getView().findViewById(R.id.search_bar)).setQuery("kennebunk", true);
        run(500, () -> false);
        assertEquals("Seltetor Lighthouse Inn\nKennebunkport, ME\n", rows(R.id.search_list).replaceAll("(?m)^(More|Book)\n", ""));
    }

    @Test
    public void portalLoginLogsTheMemberInOnlyForAKnownPortalId() {
        start(true);
        go("/login");
        assertTrue(top() instanceof MultiWebViewFragment);
        WebView web = top().getView().findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/portal/login", shadowOf(web).getLastLoadedUrl());

        // the member portal ends its login on a page whose URL carries the member's portal id
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/portal/done?iqportalid=9999");
        run(3000, () -> false);
        assertFalse(Utils.isMemberLogin(activity));

        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/portal/done?iqportalid=1001");
        run(8000, () -> Utils.isMemberLogin(activity) && "Gold".equals(Utils.getMember(activity).getMemberDetail().getMemberLoyaltyLevel()));
        assertTrue(Utils.isMemberLogin(activity));
        assertEquals("Gold", Utils.getMember(activity).getMemberDetail().getMemberLoyaltyLevel());
    }
}
