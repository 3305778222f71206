package com.lannoren.happy2011;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
        plainPhotoChanges();
        OSLWSettings s = open(cs, OSLWSettings.class, intent);
        await(() -> s.findPreference("background_settings").getOnPreferenceClickListener() != null);
        return s;
    }

    // the photo element's animated transitions make Robolectric's legacy canvas records grow without bound
    static void plainPhotoChanges() {
        RuntimeEnvironment.getApplication().getSharedPreferences("OSLW", 0).edit()
                .putString("photo_transition", "0").commit();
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
        plainPhotoChanges();
        svc = Robolectric.setupService(OSLWService.class);
        wallpaper = (ReloadHost) svc.onCreateEngine();
        wallpaper.onCreate(null);
        wallpaper.onSurfaceChanged(null, 0, 480, 800);
        await(() -> svc.getRenderer().isLoaded());
    }

    @Test
    public void mainSettingsTakeEffectInTheRunningWallpaper() throws Exception {
        startWallpaper();
        // as if template.ini listed a second template
        AppConfig.templateProps.setProperty("total", "2");
        AppConfig.templateProps.setProperty("1.id", "happy2011.lwp");
        AppConfig.templateProps.setProperty("1.name", "Night");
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
        String tmp = svc.getDir("ownskin", 0) + "/tmp/";
        assertTrue(new File(tmp + "tap.ogg").delete() && new File(tmp + "pop.ogg").delete());
        try (FileWriter w = new FileWriter(tmp + "oslw.xml")) {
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
        assertEquals(2, menu.getListView().getAdapter().getCount());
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

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("OSLW", 0);
    }

    // the colour picker: a tap on a hue, one on a shade, then OK (or the default colour)
    static void pickColour(boolean keepDefault) {
        Dialog d = ShadowDialog.getLatestDialog();
        View picker = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        int[][] taps = keepDefault ? new int[][] {{200, 330}} : new int[][] {{100, 20}, {100, 150}, {70, 330}};
        for (int[] t : taps) {
            MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, t[0], t[1], 0);
            picker.dispatchTouchEvent(e);
            e.recycle();
        }
        assertFalse(d.isShowing());
    }

    @Test
    public void backgroundImageColourAndLockAreSetForTheWallpaper() throws Exception {
        OSLWSettings s = openSettings(controllers, null);
        Intent i = click(s, "background_settings");
        assertEquals(OSLWSettingsBackground.class.getName(), i.getComponent().getClassName());
        OSLWSettingsBackground bg = open(controllers, OSLWSettingsBackground.class, i);
        click(bg, "lock_background");
        assertEquals(1, AppConfig.lockBackground);
        assertEquals(1, broadcasts());

        // a photo picked in the gallery and cropped there to the wallpaper's aspect
        File cropped = new File(OSLWSettingsBackground.imagePath);
        cropped.getParentFile().mkdirs();
        click(bg, "own_background_img");
        AlertDialog crop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bg.getString(R.string.cropprompt), shadowOf(crop).getMessage());
        crop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent pick = shadowOf(bg).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals("true", pick.getStringExtra("crop"));
        assertTrue(pick.getIntExtra("aspectX", 0) > pick.getIntExtra("aspectY", 0));
        assertEquals(Uri.fromFile(cropped), pick.getParcelableExtra("output"));
        ImageIO.write(new BufferedImage(100, 400, BufferedImage.TYPE_INT_RGB), "png", cropped);
        shadowOf(bg).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(AppConfig.ownBgImageDir, AppConfig.ownBackgroundImg);
        assertEquals(AppConfig.ownBgImageDir, prefs().getString("own_background_img", null));
        assertFalse(cropped.exists());
        click(bg, "own_background");
        ((ListPreference) bg.findPreference("own_background_fitmode")).setValue("2");
        assertEquals(1, AppConfig.ownBackground);
        assertEquals(2, AppConfig.ownBackgroundFitMode);

        // the wallpaper draws it fitted inside element 0 (960x800): 200 px wide in the middle
        AppConfig wallpaper = new AppConfig(bg);
        assertEquals(0, wallpaper.reload());
        BitmapDrawable own = wallpaper.getImageCache().getDrawable("ext.own_background_img");
        assertSame(own, ((BaseLayer) wallpaper.elements.get(0)).getComponent(0).getDrawable());
        assertTrue(shadowOf(own.getBitmap()).getDescription().contains("at (380,0) with height=800 and width=200"));
        wallpaper.close();

        // without cropping the gallery hands back the photo itself
        click(bg, "own_background_img");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pick = shadowOf(bg).getNextStartedActivityForResult().intent;
        assertFalse(pick.hasExtra("crop"));
        File photo = new File(bg.getFilesDir(), "photo.png");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(bg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(photo.getPath(), AppConfig.ownBackgroundImg);

        // a colour instead of the image
        click(bg, "own_background_color");
        assertEquals(1, AppConfig.ownBackgroundColorOn);
        assertFalse(((CheckBoxPreference) bg.findPreference("own_background")).isChecked());
        click(bg, "own_background_color_val");
        pickColour(false);
        assertNotEquals(0xff000000, AppConfig.ownBackgroundColor);
        assertEquals(String.valueOf(AppConfig.ownBackgroundColor), prefs().getString("own_background_color_val", null));
        click(bg, "own_background_color_val");
        pickColour(true);
        assertEquals("-16777216", prefs().getString("own_background_color_val", null));
        assertEquals(AppConfig.ownBackgroundColor, 0xff000000);
    }
}
