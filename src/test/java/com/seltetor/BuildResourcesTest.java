package com.seltetor;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The aapt-built resources (R and test_config.properties) reach Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildResourcesTest {
    @Test
    public void appResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.seltetor", context.getPackageName());
        assertEquals("Guest Portal", context.getString(R.string.app_name));
    }
}
