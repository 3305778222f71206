/*
 * Drives the launcher activity OSLWTabs under Robolectric and checks its two tabs, its start-up
 * dialogs and every options-menu item against the dialogs, toasts and intents the app produces.
 * Each test builds a fresh activity through launch(), which uses the package's own launch intent
 * and the full Robolectric lifecycle. OSLWTabs and AppConfig keep static state that outlives an
 * activity, so tearDown resets it after every test. The first test launches twice and changes
 * files and package-manager state between the launches, so its steps depend on their order.
 */
package com.lannoren.happy2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.TabHost;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TabsManagerTest {
    /**
     * Robolectric's application, used for string resources, the package manager and the shadow
     * that records started activities.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any launch, so every activity built in these tests sees mounted external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // The static instance outlives the activity; without clearing it, getInstance() in a later
        // test could still return an earlier test's activity.
        ReflectionHelpers.setStaticField(OSLWTabs.class, "instance", null);
        OSLWTabs.finishRequested = false;
        // The second test advances this index with menu item 9; resetting it to 0 keeps that
        // test's (i + 1) % 4 check valid whatever order the tests run in.
        OSLWTabs.resolutionIndex = 0;
        AppConfig.storeShown = false;
    }

    private OSLWTabs launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start, resume and visible, so the tab and
        // dialog checks see the state after a full launch.
        return Robolectric.buildActivity(OSLWTabs.class, launch).setup().get();
    }

    private static String message(Object dialog) {
        // getMessage() gives a CharSequence; toString() lets it compare equal to the String
        // resources.
        return ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString();
    }

    private static ShadowTabHost.ShadowTabSpec tab(OSLWTabs tabs, String tag) {
        // Tabs are found by their string tags "0" and "1"; the spec's shadow exposes the label and
        // the content intent set on it.
        TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag(tag);
        return (ShadowTabHost.ShadowTabSpec) Shadow.extract(spec);
    }

    @Test
    public void launcherShowsMyStoreAndDownloadFreshInstallOpensDownload() throws Exception {
        OSLWTabs tabs = launch();
        assertFalse(AppConfig.standalone);
        assertFalse(tabs.isFinishing());
        assertEquals(tabs, OSLWTabs.getInstance());
        assertEquals("My Store", tab(tabs, "0").getIndicatorLabel());
        assertEquals(OSLWMyStore.class.getName(), tab(tabs, "0").getContentAsIntent().getComponent().getClassName());
        assertEquals("Download", tab(tabs, "1").getIndicatorLabel());
        assertEquals(OSLWPubStore.class.getName(), tab(tabs, "1").getContentAsIntent().getComponent().getClassName());
        // fresh install: the Download tab, the "fresh" notice, then no live wallpaper chooser here
        assertEquals(1, tabs.getTabHost().getCurrentTab());
        // The dialogs come back in the order they were shown, so index 0 is the fresh-install
        // notice.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.fresh), message(ShadowDialog.getShownDialogs().get(0)));
        assertEquals(app.getString(R.string.nolwpsupport), message(ShadowDialog.getShownDialogs().get(1)));
        assertTrue(AppConfig.storeShown);

        // an installed LWP and a live wallpaper chooser: My Store, no notice
        new File(AppConfig.listFile).getParentFile().mkdirs();
        FileWriter list = new FileWriter(AppConfig.listFile);
        list.write("happy2011=Happy 2011\n");
        list.close();
        // A ResolveInfo registered for the chooser action makes the package manager resolve that
        // intent, which is what stops the nolwpsupport dialog on the next launch.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "com.android.wallpaper.livepicker";
        chooser.activityInfo.name = "LiveWallpaperActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), chooser);
        // Clears the dialogs recorded during the first launch, so the emptiness check below covers
        // only the second launch.
        ShadowDialog.reset();
        tabs = launch();
        assertEquals(0, tabs.getTabHost().getCurrentTab());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // tearDown does not run between the two launches, so this shows that the second launch
        // itself puts the flag back to false.
        assertFalse(AppConfig.storeShown);
    }

    @Test
    public void menuOffersTutorialShareHelpSettingsQuit() {
        OSLWTabs tabs = launch();
        ShadowApplication shadowApp = shadowOf(app);
        // Drops the intents recorded during launch, so each getNextStartedActivity() below returns
        // the intent of the menu item just selected.
        shadowApp.clearNextStartedActivities();
        Menu menu = new RoboMenu(tabs);
        assertTrue(tabs.onCreateOptionsMenu(menu));
        assertEquals("Tutorial", menu.findItem(3).getTitle());
        assertEquals("Share", menu.findItem(4).getTitle());
        assertEquals("Help", menu.findItem(2).getTitle());
        assertEquals("Settings", menu.findItem(5).getTitle());
        assertEquals("Quit", menu.findItem(1).getTitle());

        assertTrue(tabs.onOptionsItemSelected(menu.findItem(3)));
        Intent tutorial = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tutorial.getAction());
        assertEquals("http://www.lwpvendor.example/lwp_phone_tutorial.jsp", tutorial.getDataString());

        assertTrue(tabs.onOptionsItemSelected(menu.findItem(4)));
        Intent chooser = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND intent in a chooser; the wrapped intent is carried as
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.sharetext), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        assertTrue(tabs.onOptionsItemSelected(menu.findItem(2)));
        String help = message(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(help, help.startsWith(app.getString(R.string.phonescreensize) + " "
                + AppConfig.deviceWidth + "x" + AppConfig.deviceHeight + "\n"));
        assertTrue(help, help.contains(app.getString(R.string.helpmsgmain) + " 2.4.0"));
        assertTrue(AppConfig.deviceWidth > 0);

        assertTrue(tabs.onOptionsItemSelected(menu.findItem(5)));
        assertEquals(OSLWSettings.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        // the fake resolution cycles through three sizes back to the real one
        String[] toasts = {"fake resolution: 640x480", "fake resolution: 960x800", "fake resolution: 960x854",
            "use real resolution"};
        // Four presses: after press i the index is (i + 1) % 4, giving 1, 2, 3 and then 0, so the
        // fourth toast reports the switch back to the real resolution.
        for (int i = 0; i < toasts.length; i++) {
            assertTrue(tabs.onOptionsItemSelected(menu.findItem(9)));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals((i + 1) % 4, OSLWTabs.resolutionIndex);
        }

        assertTrue(tabs.onOptionsItemSelected(menu.findItem(1)));
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        assertEquals(app.getString(R.string.quitmsg), message(quit));
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button's click posted to the main looper, so the finish
        // request is processed before isFinishing() is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.isFinishing());
    }
}
