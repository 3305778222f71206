/*
 * Walks the settings screens as a user would: it opens activities through Robolectric controllers,
 * taps preferences and answers dialogs. It then checks the static AppConfig fields, the "OSLW"
 * preferences and the OSLWReceiver broadcasts each change produces. saveStatics records every
 * non-final static field of AppConfig before each test, and tearDown writes them back. tearDown
 * also destroys every opened activity, the wallpaper engine and the renderer, and clears
 * OSLWService's instance, since all of these outlive a test. The static helpers are also used by
 * other test classes.
 */
package com.lannoren.happy2011;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.awt.image.BufferedImage;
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
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

// the settings screens and the standalone launcher screen, as the user opens them
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Every activity opened through open(); tearDown destroys each in opening order.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Values of AppConfig's non-final static fields, taken before each test.
     */
    final Map<Field, Object> statics = new HashMap<>();
    OSLWService svc;
    ReloadHost wallpaper;

    @Before
    public void saveStatics() throws Exception {
        // Cleared before the snapshot, so the restore leaves it null as well.
        AppConfig.templateProps = null;
        for (Field f : AppConfig.class.getDeclaredFields()) {
            // Final fields can't be written back, so only non-final statics are saved.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                statics.put(f, f.get(null));
            }
        }
        // the photo element's animated transitions make Robolectric's canvas records grow without bound
        prefs().edit().putString("photo_transition", "0").commit();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        // The engine and renderer exist only in tests that started the wallpaper, so each is
        // released only when set.
        if (wallpaper != null) wallpaper.onDestroy();
        if (svc != null) svc.getRenderer().close();
        // Writes every saved value back, undoing changes made by the test or by the app.
        for (Map.Entry<Field, Object> e : statics.entrySet()) e.getKey().set(null, e.getValue());
        // Clears OSLWService's static instance so the next test doesn't find this test's service.
        ReflectionHelpers.setStaticField(OSLWService.class, "instance", null);
        OSLWSelectPhotoFolder.scannedFolders = null;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("OSLW", 0);
    }

    // runs the UI thread until the condition holds; background threads post back to it
    static void await(BooleanSupplier done) {
        // Up to 1500 rounds of idling plus 20 ms, about 30 s, before the final assertion fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked so BooleanSupplier callers need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity. The controller is kept for tearDown,
        // and the idle lets work posted during startup run.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    // the settings from the launcher screen: without a running wallpaper they load the LWP on a thread
    OSLWSettings openSettings() {
        OSLWPrompt p = open(OSLWPrompt.class, null);
        p.findViewById(R.id.ok).performClick();
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(OSLWSettings.class.getName(), i.getComponent().getClassName());
        OSLWSettings s = open(OSLWSettings.class, i);
        // The background_settings listener is set only after the load, so its presence marks the
        // screen as ready.
        await(() -> s.findPreference("background_settings").getOnPreferenceClickListener() != null);
        return s;
    }

    // the user taps a preference; returns the screen it starts, if any
    static Intent click(PreferenceActivity a, String key) {
        // Passing the screen as parent runs the same path as a tap, toggling a checkbox or opening
        // a dialog. It returns null when the tap starts nothing.
        a.findPreference(key).performClick(a.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setValue stores the value as a pick in the list would, without opening the dialog. Only
     * listeners on the stored preferences fire, not the preference's own change listener.
     */
    static void choose(PreferenceActivity a, String key, String value) {
        ((ListPreference) a.findPreference(key)).setValue(value);
    }

    /**
     * Counts every OSLWReceiver broadcast sent so far in the test, so the assertions compare
     * running totals.
     */
    static int broadcasts() {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.lannoren.happy2011.OSLWReceiver".equals(i.getAction())) n++;
        return n;
    }

    // the colour picker: a tap on a hue, one on a shade, then OK; or the default colour
    static void pickColour(boolean byDefault) {
        // OK sits at (70,330) and the default button at (200,330) in the picker's own coordinates.
        // These taps depend on that layout.
        pickColour(byDefault ? new int[][] {{200, 330}} : new int[][] {{100, 20}, {100, 150}, {70, 330}});
    }

    static void pickColour(int[][] taps) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The picker view is the first child of the latest dialog's content view.
        View picker = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        for (int[] t : taps) {
            // A single ACTION_DOWN is enough for the picker to act on a tap; each event is
            // recycled once dispatched.
            MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, t[0], t[1], 0);
            picker.dispatchTouchEvent(e);
            e.recycle();
        }
        // The last tap must have closed the dialog.
        assertFalse(d.isShowing());
    }

    static void picture(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        // A new TYPE_INT_RGB image is all zeros, so this writes a black PNG of the given size.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
    }

    @Test
    public void mainSettingsTakeEffectInTheRunningWallpaper() throws Exception {
        // the wallpaper runs; its settings open from the wallpaper picker
        svc = Robolectric.setupService(OSLWService.class);
        wallpaper = (ReloadHost) svc.onCreateEngine();
        // No holder is passed; the test waits only for the renderer to load, not for a drawn
        // frame.
        wallpaper.onCreate(null);
        wallpaper.onSurfaceChanged(null, 0, 480, 800);
        await(() -> svc.getRenderer().isLoaded());
        // as if template.ini listed a second template
        AppConfig.templateProps.setProperty("total", "2");
        AppConfig.templateProps.setProperty("1.id", "happy2011.lwp");
        AppConfig.templateProps.setProperty("1.name", "Night");
        OSLWSettings s = open(OSLWSettings.class, null);
        assertNotNull(s.findPreference("sound_main"));
        assertNotNull(s.findPreference("photo_settings"));
        ListPreference template = (ListPreference) s.findPreference("template");
        // Entry names come from templateProps: the bundled template's, then 1.name.
        assertArrayEquals(new CharSequence[] {"Happy 2011", "Night"}, template.getEntries());
        assertEquals(View.VISIBLE, s.findViewById(R.id.adView).getVisibility());

        click(s, "sound_touch");
        click(s, "sound_shake");
        choose(s, "fps", "20");
        choose(s, "step", "5");
        choose(s, "shortcut_mode", "2");
        assertEquals(4, AppConfig.soundFlags);
        assertEquals(20, AppConfig.fps);
        assertEquals(5, AppConfig.step);
        assertEquals(2, AppConfig.shortcutMode);
        // None of these changes has sent a broadcast; they only update AppConfig.
        assertEquals(0, broadcasts());

        // another template: the broadcast makes the wallpaper reload with it
        Vector before = svc.getRenderer().elements;
        template.setValue("1");
        // Storing a new template sends exactly one broadcast.
        assertEquals(1, broadcasts());
        await(() -> svc.getRenderer().elements != before && svc.getRenderer().isLoaded());
        // The chosen index is written back as templateProps' default, and fps keeps its value
        // across the reload.
        assertEquals("1", AppConfig.templateProps.getProperty("default"));
        assertEquals(20, AppConfig.fps);

        Intent edit = click(s, "oslwedit");
        assertEquals(OSLWPreview.class.getName(), edit.getComponent().getClassName());
        assertEquals("happy2011.lwp", edit.getStringExtra("lwp"));
        // Here oslwmgr carries the getoslwtitle title and opens a market link, unlike the tabs
        // SettingsManagerTest expects.
        assertEquals(s.getString(R.string.getoslwtitle), s.findPreference("oslwmgr").getTitle());
        Intent market = click(s, "oslwmgr");
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
        Intent share = click(s, "oslwhelp");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the app's store details id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.lannoren.happy2011"));
        Intent tool = click(s, "oslwtool");
        assertEquals(Intent.ACTION_VIEW, tool.getAction());
        assertEquals("www.lwpvendor.example", tool.getData().getHost());

        // an LWP without sounds or photos: those entries are left out
        String tmp = svc.getDir("ownskin", 0) + "/tmp/";
        assertTrue(new File(tmp + "tap.ogg").delete() && new File(tmp + "pop.ogg").delete());
        try (FileWriter w = new FileWriter(tmp + "oslw.xml")) {
            // A 960x800 screen with a single wallpaper frame from bg.png, so the reload yields
            // exactly one element.
            w.write("<oslw><screen w=\"960\" h=\"800\"><wallpaper x=\"0\" y=\"0\" w=\"960\" h=\"800\">"
                    + "<frame bmp=\"bg.png\" delay=\"0\"/></wallpaper></screen></oslw>");
        }
        svc.reloadEngine();
        await(() -> svc.getRenderer().isLoaded() && svc.getRenderer().elements.size() == 1);
        // A fresh screen is opened because the entries are chosen when it is created.
        s = open(OSLWSettings.class, null);
        assertNull(s.findPreference("sound_main"));
        assertNull(s.findPreference("photo_settings"));
        assertNotNull(s.findPreference("background_settings").getOnPreferenceClickListener());
    }

    @Test
    public void launcherOpensSettingsAndRunsTheWallpaper() {
        OSLWPrompt p = open(OSLWPrompt.class, null);
        p.findViewById(R.id.ok).performClick();
        assertEquals(OSLWSettings.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, p.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.oslwlink).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.oslwhide).getVisibility());
        p.findViewById(R.id.oslwlink).performClick();
        assertEquals("market", shadowOf(p).getNextStartedActivity().getData().getScheme());

        // run as: play now opens the current LWP in the editor's play mode (EditorTest plays it)
        p.findViewById(R.id.run).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The run menu has two items: 0 sets the live wallpaper and 1 plays in the editor.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(1);
        Intent play = shadowOf(p).getNextStartedActivity();
        assertEquals(OSLWPreview.class.getName(), play.getComponent().getClassName());
        assertEquals("0", play.getStringExtra("edit"));

        // live wallpaper: the system chooser, or a notice when the phone has none
        p.findViewById(R.id.run).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(p).getNextStartedActivity().getAction());
        // With activity checking on, the chooser intent no longer resolves, so the same item now
        // shows the nolwpsupport notice.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        p.findViewById(R.id.run).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.nolwpsupport), shadowOf(notice).getMessage());
        press(notice, AlertDialog.BUTTON_POSITIVE);
        assertFalse(notice.isShowing());

        // hiding the launcher icon is for the paid version only
        ComponentName launcher = new ComponentName(p, OSLWTabs.class);
        PackageManager pm = p.getPackageManager();
        p.findViewById(R.id.oslwhide).performClick();
        // Without paidVersion the tap does nothing: the activity stays open and OSLWTabs keeps its
        // default state.
        assertFalse(p.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(launcher));
        AppConfig.paidVersion = true;
        p.findViewById(R.id.oslwhide).performClick();
        assertTrue(p.isFinishing());
        // With paidVersion set, the tap disables the OSLWTabs component and finishes. paidVersion
        // is put back by tearDown.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
    }

    @Test
    public void backgroundImageColourAndLockAreSetForTheWallpaper() throws Exception {
        Intent i = click(openSettings(), "background_settings");
        assertEquals(OSLWSettingsBackground.class.getName(), i.getComponent().getClassName());
        OSLWSettingsBackground bg = open(OSLWSettingsBackground.class, i);
        click(bg, "lock_background");
        assertEquals(1, AppConfig.lockBackground);
        // Locking the background sends one broadcast.
        assertEquals(1, broadcasts());

        // a photo picked in the gallery and cropped there to the wallpaper's aspect (wider than the screen)
        File cropped = new File(OSLWSettingsBackground.imagePath);
        // The crop output goes to imagePath, whose folder has to exist.
        cropped.getParentFile().mkdirs();
        click(bg, "own_background_img");
        AlertDialog crop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bg.getString(R.string.cropprompt), shadowOf(crop).getMessage());
        press(crop, AlertDialog.BUTTON_POSITIVE);
        Intent pick = shadowOf(bg).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals("true", pick.getStringExtra("crop"));
        // aspectX larger than aspectY matches a wallpaper wider than the screen.
        assertTrue(pick.getIntExtra("aspectX", 0) > pick.getIntExtra("aspectY", 0));
        assertEquals(Uri.fromFile(cropped), pick.getParcelableExtra("output"));
        // A 100x400 picture is written where the crop would leave its output.
        picture(cropped, 100, 400);
        // The result carries no data, so the image is read from the crop file. It ends up at
        // ownBgImageDir, and the crop file is gone.
        shadowOf(bg).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(AppConfig.ownBgImageDir, AppConfig.ownBackgroundImg);
        assertEquals(AppConfig.ownBgImageDir, prefs().getString("own_background_img", null));
        assertFalse(cropped.exists());
        click(bg, "own_background");
        choose(bg, "own_background_fitmode", "2");
        assertEquals(1, AppConfig.ownBackground);
        assertEquals(2, AppConfig.ownBackgroundFitMode);

        // the wallpaper draws it in element 0, fitted inside: full height and centred
        AppConfig config = new AppConfig(bg);
        assertEquals(0, config.reload());
        BitmapDrawable own = config.getImageCache().getDrawable("ext.own_background_img");
        assertSame(own, ((BaseLayer) config.elements.get(0)).getComponent(0).getDrawable());
        // Fit mode 2 scales the 1:4 image to full height h and width h/4, centred. For example,
        // h=800 gives width 200 and, on a 480-wide screen, x=(480-200)/2=140.
        int h = AppConfig.screenHeight, w = h / 4;
        // Robolectric's bitmap description records the scaling, so it is checked instead of
        // pixels.
        assertTrue(shadowOf(own.getBitmap()).getDescription().contains(
                "at (" + (AppConfig.screenWidth - w) / 2 + ",0) with height=" + h + " and width=" + w));
        config.close();

        // without cropping the gallery hands back the photo itself
        click(bg, "own_background_img");
        // Declining the crop sends a plain pick without the crop extra.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        pick = shadowOf(bg).getNextStartedActivity();
        assertFalse(pick.hasExtra("crop"));
        File photo = new File(bg.getFilesDir(), "photo.png");
        picture(photo, 10, 10);
        shadowOf(bg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked photo's own path is stored as the image.
        assertEquals(photo.getPath(), AppConfig.ownBackgroundImg);

        // a colour instead of the image
        click(bg, "own_background_color");
        assertEquals(1, AppConfig.ownBackgroundColorOn);
        // Turning the colour on turns the image option off.
        assertFalse(((CheckBoxPreference) bg.findPreference("own_background")).isChecked());
        click(bg, "own_background_color_val");
        pickColour(false);
        // Any picked colour other than the default 0xff000000 is stored as its decimal string.
        assertNotEquals(0xff000000, AppConfig.ownBackgroundColor);
        assertEquals(String.valueOf(AppConfig.ownBackgroundColor), prefs().getString("own_background_color_val", null));
        click(bg, "own_background_color_val");
        pickColour(true);
        assertEquals(0xff000000, AppConfig.ownBackgroundColor);
        // -16777216 is the decimal form of 0xff000000.
        assertEquals("-16777216", prefs().getString("own_background_color_val", null));
        // the shades' top left corner is white
        click(bg, "own_background_color_val");
        pickColour(new int[][] {{11, 51}, {70, 330}});
        // Only red and blue are checked; both above 240 means near white.
        assertTrue(Color.red(AppConfig.ownBackgroundColor) > 240 && Color.blue(AppConfig.ownBackgroundColor) > 240);
    }

    /**
     * Joins the photo statics in a fixed layout: transition, step, timeout, effect, the three
     * flags run together, then border. For example "1;3 20 5 2;6 000 5".
     */
    static String photoSettings() {
        return AppConfig.photoTransition + " " + AppConfig.photoTransitionStep + " " + AppConfig.photoNextTimeout
                + " " + AppConfig.photoEffect + " " + AppConfig.photoRandomOrder + AppConfig.photoTouchErase
                + AppConfig.photoFrame + " " + AppConfig.photoBorder;
    }

    @Test
    public void photoSettingsAreStoredForThePhotoElement() throws Exception {
        Intent i = click(openSettings(), "photo_settings");
        // photonum 1 means the loaded package has one photo element.
        assertEquals(1, i.getIntExtra("photonum", 0));
        OSLWSettingsPhoto p = open(OSLWSettingsPhoto.class, i);
        // one photo element: nothing to pick at random, no border to draw
        assertNull(p.findPreference("photo_next_random"));
        assertNull(p.findPreference("photo_border"));

        // the transitions are ticked in a list: "0" is ticked, untick it and tick 1 and 3
        click(p, "photo_transition");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : new int[] {0, 1, 3}) shadowOf(list).clickOnItem(item);
        press(list, AlertDialog.BUTTON_POSITIVE);
        // a tick that is cancelled is gone when the list opens again
        click(p, "photo_transition");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        click(p, "photo_transition");
        // OK without changes keeps "1;3", as the final string shows.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        choose(p, "photo_transition_step", "20");
        EditTextPreference timeout = (EditTextPreference) p.findPreference("photo_next_timeout");
        assertEquals(InputType.TYPE_CLASS_NUMBER, timeout.getEditText().getInputType());
        // The timeout is stored as the text "5".
        timeout.setText("5");
        choose(p, "photo_effect", "2;6");
        // Each of the three checkboxes starts on, so one click turns it off, which gives the "000"
        // in the expected string.
        click(p, "photo_next_random_order");
        click(p, "photo_touch_erase");
        click(p, "photo_frame");
        click(p, "photo_frame_color");
        pickColour(false);
        assertNotEquals(0xff000000, AppConfig.photoFrameColor);
        assertEquals(String.valueOf(AppConfig.photoFrameColor), prefs().getString("photo_frame_color", null));
        // Of all the changes so far, exactly two have sent a broadcast.
        assertEquals(2, broadcasts());

        // two photo elements: a border, set with a seek bar
        OSLWSettingsPhoto two = open(OSLWSettingsPhoto.class, new Intent(i).putExtra("photonum", 2));
        assertNotNull(two.findPreference("photo_next_random"));
        click(two, "photo_border");
        ViewGroup custom = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        ((SeekBar) ((ViewGroup) custom.getChildAt(0)).getChildAt(2)).setProgress(5);
        assertTrue(broadcasts() > 2);
        assertEquals("1;3 20 5 2;6 000 5", photoSettings());
        // a seek bar declared without a message or a suffix
        new SeekBarPreference(two, Robolectric.buildAttributeSet().build());

        // the wallpaper reads the same back when it reloads its preferences
        for (Map.Entry<Field, Object> e : statics.entrySet()) e.getKey().set(null, e.getValue());
        AppConfig.loadPreferences(prefs());
        assertEquals("1;3 20 5 2;6 000 5", photoSettings());
    }

    @Test
    public void photoSourceAndFoldersAreChosenForThePhotoElement() throws Exception {
        OSLWSettingsPhoto photo = open(OSLWSettingsPhoto.class, click(openSettings(), "photo_settings"));
        Intent i = click(photo, "photo_source_settings");
        assertEquals(OSLWSettingsPhotoSource.class.getName(), i.getComponent().getClassName());
        OSLWSettingsPhotoSource source = open(OSLWSettingsPhotoSource.class, i);

        // photos from the web: the keyword or user and the conditions to download
        choose(source, "photo_source", "2");
        choose(source, "photo_websource", "1");
        ((EditTextPreference) source.findPreference("photo_web_keyword")).setText("snow");
        ((EditTextPreference) source.findPreference("photo_web_username")).setText("bob");
        click(source, "photo_web_wifi");
        click(source, "photo_web_battery_level");
        click(source, "photo_web_battery_charging");
        // None of the web settings opens another screen.
        assertNull(shadowOf(source).getNextStartedActivity());
        assertEquals("2 1 snow bob 111", AppConfig.photoSource + " " + AppConfig.photoWebSource + " "
                + AppConfig.photoWebKeyword + " " + AppConfig.photoWebUsername + " " + AppConfig.photoWebWifi
                + AppConfig.photoWebBatteryLevel + AppConfig.photoWebBatteryCharging);
        // Seven broadcasts: two list choices, two texts and three checkboxes.
        assertEquals(7, broadcasts());

        // local photos and no folder chosen yet: the folders are listed; none has photos yet
        choose(source, "photo_source", "0");
        Intent pick = shadowOf(source).getNextStartedActivity();
        assertEquals(OSLWSelectPhotoFolder.class.getName(), pick.getComponent().getClassName());
        OSLWSelectPhotoFolder folders = open(OSLWSelectPhotoFolder.class, pick);
        // The scan runs behind a progress dialog, and once it closes the empty list is ready.
        await(() -> !folders.progressDialog.isShowing());
        folders.findViewById(R.id.done).performClick();
        assertEquals(folders.getString(R.string.photo_empty_warn),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // photos arrive in two folders: scan again, choose the first, done
        File root = Environment.getExternalStorageDirectory();
        File camera = new File(root, "DCIM/Camera");
        picture(new File(camera, "a.png"), 8, 8);
        picture(new File(camera, "b.png"), 8, 8);
        // Two images in DCIM/Camera and one in Pictures, so the rescan finds two folders.
        picture(new File(root, "Pictures/c.png"), 8, 8);
        folders.findViewById(R.id.rescan).performClick();
        await(() -> folders.getListAdapter().getCount() == 2);
        folders.findViewById(R.id.done).performClick();
        assertEquals(folders.getString(R.string.photo_noselect_warn),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Done with nothing ticked warns and leaves the list open.
        assertFalse(folders.isFinishing());
        PhotoFolder first = (PhotoFolder) folders.getListAdapter().getItem(0);
        assertEquals(camera.getPath() + " 2", first.getName() + " " + first.getCount());
        // Ticks row 0, the camera folder.
        folders.getListView().performItemClick(null, 0, 0);
        folders.findViewById(R.id.done).performClick();
        assertTrue(folders.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
        // The list's result is delivered to the source screen as if it had returned there.
        shadowOf(source).receiveResult(pick, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
        assertEquals(camera.getPath(), AppConfig.photoFolder);
        assertEquals(camera.getPath(), prefs().getString("photo_folder", null));
        assertTrue(broadcasts() > 8);

        // opened again, the chosen folder is ticked; cancelling the scan closes the list
        OSLWSelectPhotoFolder again = open(OSLWSelectPhotoFolder.class, click(source, "photo_folder"));
        await(() -> again.getListAdapter().getCount() == 2);
        assertTrue(((PhotoFolder) again.getListAdapter().getItem(0)).isSelected());
        assertFalse(((PhotoFolder) again.getListAdapter().getItem(1)).isSelected());
        // Created only, not resumed, so the scan is still running when its dialog is cancelled.
        ActivityController<OSLWSelectPhotoFolder> c = Robolectric.buildActivity(OSLWSelectPhotoFolder.class, pick).create();
        controllers.add(c);
        // the user backs out of the scan before its result reaches the list
        shadowOf(c.get().progressDialog).getOnCancelListener().onCancel(c.get().progressDialog);
        await(() -> c.get().isFinishing());
        // The list stays empty: the scan result is dropped once the scan is cancelled.
        assertEquals(0, c.get().getListAdapter().getCount());
    }
}
