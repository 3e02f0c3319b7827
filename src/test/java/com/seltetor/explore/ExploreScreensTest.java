package com.seltetor.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.fragments.book.CustomPageContentFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.explore.ExploreAreaFragment;
import com.seltetor.fragments.explore.ExploreDiscountsFragment;
import com.seltetor.fragments.explore.ExploreEventsFragment;
import com.seltetor.fragments.explore.ExploreEventsFragmentV2;
import com.seltetor.fragments.explore.ExploreLocalInfoFragment;
import com.seltetor.fragments.explore.ExploreRssFeedFragment;
import com.seltetor.fragments.explore.ExploreSearchResultFragment;
import com.seltetor.models.MenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** The explore jobs, each opened through MainActivity.navigate by its link target, with the stub backend answering. */
public class ExploreScreensTest extends ExploreTestBase {

    private static MenuItem item(String json) {
        return new Gson().fromJson(json, MenuItem.class);
    }

    @Test
    public void exploreAreaShowsTilesAndWeatherAndOpensATile() {
        open("/explore-area", "Partly cloudy");
        assertTrue(top() instanceof ExploreAreaFragment);
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Dining", "Getting Around", "68°F", "66°F", "72°F", "58°F", "Portsmouth, NH")));

        activity.findViewById(R.id.weather_container).performClick(); // the weather page of the external links
        run(8000, () -> top() instanceof CustomPageLinkFragment && shadowOf((WebView) top().getView().findViewById(R.id.webview)).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1/weather", shadowOf((WebView) top().getView().findViewById(R.id.webview)).getLastLoadedUrl());
        activity.onBackPressed();
        run(2000, () -> top() instanceof ExploreAreaFragment);

        activity.findViewById(R.id.search_button).performClick(); // no search term
        assertEquals(activity.getString(R.string.prompt_require_search_term), dialogText());

        ((EditText) activity.findViewById(R.id.search_box)).setText("harbour");
        activity.findViewById(R.id.search_button).performClick();
        run(8000, () -> top() instanceof ExploreSearchResultFragment && texts().contains("Harbour Boat Tour"));
        assertTrue(texts().toString(), texts().containsAll(List.of("Harbour Grill", "Harbour Taxi", "10% at Harbour Grill")));
        assertFalse(texts().contains("Maritime Museum"));
        activity.onBackPressed();
        run(2000, () -> top() instanceof ExploreAreaFragment);

        tap("Discounts"); // the label's tile handles the tap
        run(8000, () -> texts().contains("10% at Harbour Grill"));
        assertTrue(top() instanceof ExploreDiscountsFragment);
        assertTrue(texts().contains("Show your room key."));
    }

    @Test
    public void eventsListTheGuestEvents() {
        open("/events", "Jazz on the Terrace");
        assertTrue(top() instanceof ExploreEventsFragment);
        assertTrue(texts().contains("Harbour Boat Tour"));
        assertFalse("members-only event", texts().contains("Members' Wine Tasting"));
    }

    @Test
    public void eventsLiveTileListsItsPayload() {
        open(item("{\"LinkTarget\":\"/events\",\"LiveTileType\":1,\"TilePayloadJson\":"
                + "\"[{\\\"Name\\\":\\\"Sunset Cruise\\\",\\\"StartDate\\\":\\\"2030-01-02T00:00:00\\\",\\\"EndDate\\\":\\\"2030-01-02T00:00:00\\\"}]\"}"), "Sunset Cruise");
        assertTrue(top() instanceof ExploreEventsFragmentV2);
    }

    @Test
    public void listingsShowTheirTypeOnly() {
        open(item("{\"Label\":\"Dining\",\"LinkTarget\":\"/listings\",\"ListingType\":\"Dining\"}"), "Harbour Grill");
        assertTrue(top() instanceof ExploreLocalInfoFragment);
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Pier Chowder House", "9 Pier Road", "Listings are provided for information.")));
        assertFalse(texts.contains("Maritime Museum"));
    }

    @Test
    public void feedCustomContentListsItsItems() {
        open(item("{\"Label\":\"News\",\"LinkTarget\":\"\",\"IsCustomContent\":true,\"CustomContentId\":6,\"CustomContentType\":\"Feed\"}"), "Harbour news");
        assertTrue(top() instanceof ExploreRssFeedFragment);
        assertTrue(texts().contains("Fireworks on Saturday."));
    }

    @Test
    public void feedPageWithoutFeedItemsSaysItIsEmpty() {
        open(item("{\"Label\":\"Spa\",\"LinkTarget\":\"\",\"IsCustomContent\":true,\"CustomContentId\":5,\"CustomContentType\":\"Feed\"}"), null);
        run(8000, () -> dialogText() != null);
        assertEquals(activity.getString(R.string.prompt_custom_page_empty), dialogText());
    }

    @Test
    public void customPageContentIsRequestedAndLoaded() {
        open(item("{\"Label\":\"Spa\",\"LinkTarget\":\"/custom&customid=5\"}"), null);
        assertTrue(top() instanceof CustomPageContentFragment);
        ShadowWebView web = shadowOf((WebView) top().getView().findViewById(R.id.webview));
        run(8000, () -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h1>Spa menu</h1>"));
    }
}
