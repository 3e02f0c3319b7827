package com.seltetor.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltetor.AppStart;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.WelcomeFragment;
import com.seltetor.start.AppScreenBase;
import com.seltetor.utils.Utils;

import com.seltetor.models.Widgets.Widget;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The start path: app config, device token, welcome pages on the first start, home tiles, title bar, toolbar, settings menu. */
public class StartScreensTest extends AppScreenBase {

    @Test
    public void firstStartShowsTheWelcomePagesThenHome() {
        activity = AppStart.launch(false, null);
        assertTrue(top() instanceof WelcomeFragment);
        assertTrue(shown(), shows("Welcome to the Seltetor Harbour Hotel"));
        assertTrue(Utils.getSharePersistentBoolean(activity, "welcomed"));

        tap(view(R.id.lets_go), () -> top() instanceof HomeFragment);
        assertTrue(top() instanceof HomeFragment);
    }

    @Test
    public void homeShowsTheHotelsTilesLiveTileToolbarAndMenu() {
        start();
        assertTrue(top() instanceof HomeFragment);
        assertEquals("Seltetor Harbour Hotel", SingleAppConfig.getInstance().getHotelName());
        assertTrue(Utils.getSharePersistent(activity, "DEVICE_TOKEN").startsWith("DT-"));
        // tiles from home-menu-items, the live tile's label from live-tile-item, title bar, toolbar-items
        assertTrue(shown(), shows("Reservations") && shows("Explore the Area") && shows("Today"));
        assertTrue(shown(), shows("Seltetor Harbour Hotel") && shows("Explore") && shows("Messages"));
        assertTrue(menuShows("Log In") && menuShows("About this app"));

        open("/explore-area");
        assertTrue(!(top() instanceof HomeFragment));
        open("/home");
        assertTrue(top() instanceof HomeFragment);
    }

    @Test
    public void widgetHomeWhenTheConfigAsksForIt() {
        start();
        login("ann.lee@mail.example", "harbour1");
        Widget hello = new Widget();
        hello.setId(1);
        hello.setWidgetType(1);
        hello.setDisplayLocation(1);
        ReflectionHelpers.setField(SingleAppConfig.getInstance(), "HomeScreenWidgets", Collections.singletonList(hello));
        try {
            open("/home");
            AppStart.run(8000, () -> shows("Hello Ann"));
            assertTrue(shown(), shows("Hello Ann") && !shows("Reservations"));
        } finally {
            ReflectionHelpers.setField(SingleAppConfig.getInstance(), "HomeScreenWidgets", null);
        }
    }
}
