/*
 * Opens OSLWSettings with AppConfig.templateProps cleared and checks that, with standalone off,
 * the oslwmgr entry starts OSLWTabs. It reuses SettingsTest's await and click helpers.
 */
package com.lannoren.happy2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// manager mode (no bundled template): the settings lead to the store tabs
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    ActivityController<OSLWSettings> c;

    @After
    public void tearDown() {
        c.pause().stop().destroy();
        // templateProps is static, so it is cleared for the next test.
        AppConfig.templateProps = null;
    }

    @Test
    public void managerEntryOpensTheStoreTabs() {
        c = Robolectric.buildActivity(OSLWSettings.class).setup();
        OSLWSettings s = c.get();
        // The click listener is attached only once the screen has finished loading, so the test
        // waits for it before tapping.
        SettingsTest.await(() -> s.findPreference("oslwmgr").getOnPreferenceClickListener() != null);
        assertFalse(AppConfig.standalone);
        Intent tabs = SettingsTest.click(s, "oslwmgr");
        assertEquals(OSLWTabs.class.getName(), tabs.getComponent().getClassName());
    }
}
