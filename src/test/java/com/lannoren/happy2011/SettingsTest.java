package com.lannoren.happy2011;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

// the main settings screen and the standalone launcher screen, as the user opens them
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    final List<ActivityController<?>> controllers = new ArrayList<>();
    final Map<Field, Object> statics = new HashMap<>();
    OSLWService svc;
    ReloadHost wallpaper;

    @Before
    public void saveStatics() throws Exception {
        AppConfig.templateProps = null;
        for (Field f : AppConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                statics.put(f, f.get(null));
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        if (wallpaper != null) wallpaper.onDestroy();
        if (svc != null) svc.getRenderer().close();
        for (Map.Entry<Field, Object> e : statics.entrySet()) e.getKey().set(null, e.getValue());
        ReflectionHelpers.setStaticField(OSLWService.class, "instance", null);
        OSLWSelectPhotoFolder.folderPaths = null;
    }

    // runs the UI thread until the condition holds; background threads post back to it
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    static <T extends android.app.Activity> T open(List<ActivityController<?>> cs, Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        cs.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    // the settings without a running wallpaper: they load the LWP on a thread, then set the entries up
    static OSLWSettings openSettings(List<ActivityController<?>> cs, Intent intent) {
        OSLWSettings s = open(cs, OSLWSettings.class, intent);
        await(() -> s.findPreference("background_settings").getOnPreferenceClickListener() != null);
        return s;
    }

    // the user taps a preference; returns the screen it starts, if any
    static Intent click(PreferenceActivity a, String key) {
        a.findPreference(key).performClick(a.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static int broadcasts() {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.lannoren.happy2011.OSLWReceiver".equals(i.getAction())) n++;
        return n;
    }

    // the wallpaper runs: the system creates the service and its engine, which loads the LWP
    void startWallpaper() {
        svc = Robolectric.setupService(OSLWService.class);
        wallpaper = (ReloadHost) svc.onCreateEngine();
        wallpaper.onCreate(null);
        wallpaper.onSurfaceChanged(null, 0, 480, 800);
        await(() -> svc.getRenderer().isLoaded());
    }

    @Test
    public void mainSettingsTakeEffectInTheRunningWallpaper() throws Exception {
        // a template.ini that lists two templates
        AppConfig.templateProps = new Properties();
        AppConfig.templateProps.load(new StringReader(
                "total=2\ndefault=0\n0.id=happy2011.lwp\n0.name=Happy 2011\n1.id=happy2011.lwp\n1.name=Night\n"));
        startWallpaper();
        OSLWSettings s = open(controllers, OSLWSettings.class, null);
        assertNotNull(s.findPreference("sound_main"));
        assertNotNull(s.findPreference("photo_settings"));
        ListPreference template = (ListPreference) s.findPreference("template");
        assertArrayEquals(new CharSequence[] {"Happy 2011", "Night"}, template.getEntries());
        assertArrayEquals(new CharSequence[] {"0", "1"}, template.getEntryValues());
        assertEquals(View.VISIBLE, s.findViewById(R.id.adView).getVisibility());

        click(s, "sound_touch");
        click(s, "sound_shake");
        ((ListPreference) s.findPreference("fps")).setValue("20");
        ((ListPreference) s.findPreference("step")).setValue("5");
        ((ListPreference) s.findPreference("shortcut_mode")).setValue("2");
        assertEquals(4, AppConfig.soundFlags);
        assertEquals(20, AppConfig.fps);
        assertEquals(5, AppConfig.step);
        assertEquals(2, AppConfig.shortcutMode);
        assertEquals(0, broadcasts());

        // another template: the broadcast makes the wallpaper reload with it
        Vector before = svc.getRenderer().elements;
        template.setValue("1");
        assertEquals("1", AppConfig.templateProps.getProperty("default"));
        assertEquals(1, broadcasts());
        await(() -> svc.getRenderer().elements != before && svc.getRenderer().isLoaded());
        assertEquals("1", AppConfig.templateProps.getProperty("default"));
        assertEquals(20, AppConfig.fps);
        assertEquals(4, AppConfig.soundFlags);

        Intent edit = click(s, "oslwedit");
        assertEquals(OSLWPreview.class.getName(), edit.getComponent().getClassName());
        assertEquals("happy2011.lwp", edit.getStringExtra("lwp"));
        assertEquals(s.getString(R.string.getoslwtitle), s.findPreference("oslwmgr").getTitle());
        Intent market = click(s, "oslwmgr");
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
        Intent share = click(s, "oslwhelp");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.lannoren.happy2011"));
        Intent tool = click(s, "oslwtool");
        assertEquals(Intent.ACTION_VIEW, tool.getAction());
        assertEquals("www.lwpvendor.example", tool.getData().getHost());

        // an LWP without sounds or photos: those entries are left out
        try (FileWriter w = new FileWriter(svc.getDir("ownskin", 0) + "/tmp/oslw.xml")) {
            w.write("<oslw><screen w=\"960\" h=\"800\"><wallpaper x=\"0\" y=\"0\" w=\"960\" h=\"800\">"
                    + "<frame bmp=\"bg.png\" delay=\"0\"/></wallpaper></screen></oslw>");
        }
        svc.redrawEngine();
        await(() -> svc.getRenderer().isLoaded() && svc.getRenderer().elements.size() == 1);
        s = open(controllers, OSLWSettings.class, null);
        assertNull(s.findPreference("sound_main"));
        assertNull(s.findPreference("photo_settings"));
        assertNotNull(s.findPreference("background_settings").getOnPreferenceClickListener());
    }

    @Test
    public void launcherOpensSettingsAndRunsTheWallpaper() {
        OSLWPrompt p = open(controllers, OSLWPrompt.class, null);
        assertEquals(View.VISIBLE, p.findViewById(R.id.oslwlink).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.oslwhide).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.adView).getVisibility());
        p.findViewById(R.id.oslwlink).performClick();
        assertEquals("market", shadowOf(p).getNextStartedActivity().getData().getScheme());

        // settings: without a running wallpaper they load the LWP themselves
        p.findViewById(R.id.ok).performClick();
        Intent settings = shadowOf(p).getNextStartedActivity();
        assertEquals(OSLWSettings.class.getName(), settings.getComponent().getClassName());
        OSLWSettings s = openSettings(controllers, settings);
        assertNotNull(s.findPreference("sound_main"));
        assertNull(s.findPreference("template"));
        assertEquals(1, click(s, "photo_settings").getIntExtra("photonum", 0));

        // run as: play now opens the current LWP in the editor's play mode
        p.findViewById(R.id.run).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(1);
        Intent play = shadowOf(p).getNextStartedActivity();
        assertEquals(OSLWPreview.class.getName(), play.getComponent().getClassName());
        assertEquals("happy2011.lwp", play.getStringExtra("lwp"));
        assertEquals("0", play.getStringExtra("edit"));

        // live wallpaper: the system chooser, or a notice when the phone has none
        p.findViewById(R.id.run).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(p).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        p.findViewById(R.id.run).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.nolwpsupport), shadowOf(notice).getMessage());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());

        // hiding the launcher icon is for the paid version only
        ComponentName launcher = new ComponentName(p, OSLWTabs.class);
        PackageManager pm = p.getPackageManager();
        p.findViewById(R.id.oslwhide).performClick();
        assertFalse(p.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(launcher));
        AppConfig.paidVersion = true;
        p.findViewById(R.id.oslwhide).performClick();
        assertTrue(p.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
    }
}
