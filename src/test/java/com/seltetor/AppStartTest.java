package com.seltetor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import com.seltetor.fragments.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts: GDApplication is the application and MainActivity is created, started and resumed. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationAndMainActivityStart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GDApplication);
        // Android starts the manifest's FirebaseInitProvider before the app; Robolectric starts no provider
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertSame(activity, MainActivity.mainActivityInstance);
        assertNotNull(activity.findViewById(android.R.id.content));
        controller.pause().stop().destroy();
    }
}
