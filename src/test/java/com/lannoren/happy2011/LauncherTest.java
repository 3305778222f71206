/*
 * Checks the app's launch path under Robolectric. The package's launch intent must name OSLWTabs.
 * With AppConfig.standalone set, OSLWTabs must finish right away and start OSLWPrompt, and
 * OSLWPrompt must stay open.
 */
package com.lannoren.happy2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void standaloneLauncherOpensPrompt() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that no declared activity resolves fails,
        // so the redirect below must point at a real manifest entry.
        shadowOf(app).checkActivities(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(OSLWTabs.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, and it must already be
        // finishing by the end of that.
        OSLWTabs tabs = Robolectric.buildActivity(OSLWTabs.class, launch).setup().get();
        assertTrue(AppConfig.standalone);
        assertTrue(tabs.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OSLWPrompt.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(OSLWPrompt.class, next).setup().get().isFinishing());
    }
}
