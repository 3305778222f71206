/*
 * Robolectric tests that drive the wallpaper editor activity OSLWPreview end to end on a 480x800
 * screen, against a small two-screen layout that setUp writes into the unpacked package directory.
 * Touches go straight to the preview surface's onTouchEvent, and dialogs are answered through
 * ShadowAlertDialog. Saved editor state is read back as a Properties file under AppConfig.modDir.
 * Several tests then start OSLWService and check that its renderer loads the same saved state, so
 * editor and wallpaper share the files on disk and the static fields of AppConfig, OSLWService and
 * OSLWPreviewSurface. tearDown puts that static state back after each test because all tests run
 * in one JVM.
 */
package com.lannoren.happy2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EditorTest {
    /**
     * Name of the package file; setUp writes it as the default, and the editor's saved state lives
     * at AppConfig.modDir plus this name.
     */
    static final String LWP = "happy2011.lwp";
    // a 960x800 layout (two screens wide): background 0 and a 100x100 element 1 with a shortcut
    static final String XML = "<oslw><screen w=\"960\" h=\"800\">"
            + "<background x=\"0\" y=\"0\" w=\"960\" h=\"800\"><color value=\"0x000000\"/></background>"
            + "<background x=\"100\" y=\"100\" w=\"100\" h=\"100\" sc=\"com.ex:com.ex.Main\"><color value=\"0xff0000\"/></background>"
            + "</screen></oslw>";
    /**
     * Package and activity of the launcher app that addLauncherApp registers, in the same colon
     * form as the layout's sc attribute; the shortcut tests expect this exact string back.
     */
    static final String APP = "com.ex.app:com.ex.app.Main";

    private Application app;
    /**
     * Every activity started through open, so that tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController> controllers = new ArrayList<ActivityController>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        // the bundled package counts as unpacked; its layout is the one above
        String tmp = app.getDir("ownskin", 0) + "/tmp";
        // mkdirs creates ownskin/tmp when absent, since the FileWriter calls below fail on a
        // missing directory.
        new File(tmp).mkdirs();
        // The same version string that EngineTest expects the service to write after it unpacks
        // the bundled package.
        write(tmp + "/version", "2.4.0");
        write(tmp + "/oslw.xml", XML);
        // Names LWP as the package currently in use.
        write(AppConfig.defaultFile, LWP);
    }

    @After
    public void tearDown() throws Exception {
        // Each controller is taken down in lifecycle order so that no activity carries into the
        // next test.
        for (ActivityController c : controllers) c.pause().stop().destroy();
        // Closes the renderer of any service that a test started through wallpaper().
        if (OSLWService.getInstance() != null) OSLWService.getInstance().getRenderer().close();
        // The service keeps a private static instance; clearing it by reflection makes getInstance
        // return null until the next test sets a service up.
        Field instance = OSLWService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static editor and engine fields go back to the values the tests start from: no template
        // properties, no scroll offset, five home screens and no finished surface load.
        AppConfig.templateProps = null;
        AppConfig.offsetX = AppConfig.offsetY = 0;
        OSLWPreview.desktopCount = 5;
        OSLWPreviewSurface.loadFinished = false;
    }

    static void write(String path, String text) throws Exception {
        FileWriter w = new FileWriter(path);
        w.write(text);
        w.close();
    }

    /**
     * Advances the paused main looper's clock by ms and runs every message that falls due within
     * that time, such as delayed loads and redraws.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls for up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round
     * so that results posted back from background threads get handled; a condition still false
     * afterwards fails the test.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // starts the editor and drives the surface as the system does once it is laid out
    private OSLWPreview open(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible, but the surface
        // still needs the size given below before it draws.
        ActivityController<OSLWPreview> c = Robolectric.buildActivity(OSLWPreview.class, intent).setup();
        controllers.add(c);
        OSLWPreviewSurface s = surface(c.get());
        // 480x800 matches the @Config qualifiers, so preview coordinates equal screen pixels.
        s.surfaceChanged(s.getHolder(), 0, 480, 800);
        // 300 ms of looper time lets the posted load and first draw finish before the test touches
        // anything.
        idle(300);
        return c.get();
    }

    private OSLWPreview openLwp() {
        return open(new Intent(app, OSLWPreview.class).putExtra("lwp", LWP));
    }

    static OSLWPreviewSurface surface(OSLWPreview p) {
        return (OSLWPreviewSurface) p.findViewById(R.id.surface);
    }

    static void touch(OSLWPreview p, int action, int x, int y) {
        // Down time, event time and meta state are 0; the event is recycled once the surface has
        // handled it.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        surface(p).onTouchEvent(e);
        e.recycle();
    }

    /**
     * A down and up at one point with no move between; the editor treats it as a selection, play
     * mode as a shortcut launch.
     */
    static void tap(OSLWPreview p, int x, int y) {
        touch(p, MotionEvent.ACTION_DOWN, x, y);
        touch(p, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Elements are cast one by one from the engine's collection; index 0 is the full-size
     * background and 1 the 100x100 element of XML.
     */
    static BaseLayer element(AppConfig engine, int i) {
        return (BaseLayer) engine.elements.get(i);
    }

    static SeekBar bar(OSLWPreview p, int id) {
        return (SeekBar) p.findViewById(id);
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The button click runs the dialog's listener, and idling the looper then runs whatever that
     * listener posted.
     */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addLauncherApp() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.ex.app";
        ri.activityInfo.name = "com.ex.app.Main";
        ri.nonLocalizedLabel = "Ex App";
        // Only the MAIN/LAUNCHER query resolves this entry, so app pickers list "Ex App" while
        // com.ex.Main from the layout stays unresolved.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    static int indexOf(CharSequence[] items, String label) {
        // contentEquals compares the String with each CharSequence item by content; -1 means the
        // label is not listed.
        for (int i = 0; i < items.length; i++) if (label.contentEquals(items[i])) return i;
        return -1;
    }

    private Properties savedState() throws Exception {
        Properties p = new Properties();
        // The editor stores modified values as properties whose keys have the form
        // sl.<element>.<field>.
        p.load(new java.io.FileReader(AppConfig.modDir + "/" + LWP));
        return p;
    }

    // the running wallpaper's engine, loaded as the service loads it
    private AppConfig wallpaper() {
        // setupService runs the service's onCreate; reload is asserted to return 0 before the
        // renderer is used.
        OSLWService svc = Robolectric.setupService(OSLWService.class);
        assertEquals(0, svc.getRenderer().reload());
        return svc.getRenderer();
    }

    @Test
    public void settingsOpensEditorThatSelectsDragsAndFlips() throws Exception {
        final OSLWSettings settings = Robolectric.buildActivity(OSLWSettings.class).setup().get();
        final Preference edit = settings.findPreference("oslwedit");
        // The preference's click listener is attached asynchronously, so the test waits until it
        // exists.
        await(() -> edit.getOnPreferenceClickListener() != null);
        edit.getOnPreferenceClickListener().onPreferenceClick(edit);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(LWP, intent.getStringExtra("lwp"));
        OSLWPreview p = open(intent);
        AppConfig engine = p.getEngine();
        assertTrue(engine.isLoaded());
        // Opening the editor shows the editor help dialog first.
        assertEquals(app.getString(R.string.help_editor_text), shadowOf(latest()).getMessage());
        assertTrue(p.areBarsShown());

        // select element 1; the background is never selected
        tap(p, 150, 150);
        // (150,150) lies inside element 1, which spans 100..200 on both axes; (400,600) hits only
        // the background, so that tap clears the selection to -1.
        assertEquals(1, engine.getSelectedIndex());
        assertEquals(View.VISIBLE, p.findViewById(R.id.bottombar).getVisibility());
        tap(p, 400, 600);
        assertEquals(-1, engine.getSelectedIndex());
        // With nothing selected, a panel tab shows a hint instead of opening.
        p.colorTab.performClick();
        assertEquals(app.getString(R.string.help_select_first), shadowOf(latest()).getMessage());

        // drag element 1 by (30,20)
        touch(p, MotionEvent.ACTION_DOWN, 150, 150);
        // The move from (150,150) to (180,170) shifts the element by (30,20), from left and top
        // 100 to 130 and 120.
        touch(p, MotionEvent.ACTION_MOVE, 180, 170);
        touch(p, MotionEvent.ACTION_UP, 180, 170);
        assertEquals(130, element(engine, 1).getBounds().left);
        assertEquals(120, element(engine, 1).getBounds().top);

        // a long swipe on empty space flips to page 1 of 5
        touch(p, MotionEvent.ACTION_DOWN, 400, 600);
        // The 350 px swipe left lands on page 1; with 5 pages over a 960 px layout on a 480 px
        // screen, each page scrolls (960-480)/4 = 120 px, hence offsetX -120.
        touch(p, MotionEvent.ACTION_UP, 50, 600);
        assertEquals(1, surface(p).getPage());
        assertEquals(-120, AppConfig.offsetX);

        // element 1 dragged past the left edge flips back a page, then past the right edge forward again
        touch(p, MotionEvent.ACTION_DOWN, 50, 150);
        // On page 1 element 1 shows at x 10..110, so the down at x 50 grabs it; the move to x -60,
        // past the left edge, switches to page 0, and the move to 480, the right edge, switches
        // forward to page 1.
        touch(p, MotionEvent.ACTION_MOVE, -60, 150);
        assertEquals(0, surface(p).getPage());
        touch(p, MotionEvent.ACTION_MOVE, 480, 150);
        touch(p, MotionEvent.ACTION_UP, 480, 150);
        assertEquals(1, surface(p).getPage());

        // two home screens: page 1 is the right half
        bar(p, R.id.deskcount).setProgress(0);
        // Progress 0 on the desk count bar gives two pages, so one page step covers the whole
        // spare width: (960-480)/1 = 480, and page 1 sits at offsetX -480.
        assertEquals(2, OSLWPreview.getPageCount());
        assertEquals(app.getString(R.string.deskscreen) + 2, p.deskLabel.getText().toString());
        assertEquals(-480, AppConfig.offsetX);
    }

    @Test
    public void panelsRestyleTheSelectedElement() throws Exception {
        OSLWPreview p = openLwp();
        AppConfig engine = p.getEngine();
        BaseLayer e = element(engine, 1);
        tap(p, 150, 150);

        // The angle tab opens its panel and shows its own help text.
        p.angleButton.performClick();
        assertEquals(View.VISIBLE, p.anglePanel.getVisibility());
        assertEquals(app.getString(R.string.help_angle_text), shadowOf(latest()).getMessage());
        // Scale progress 75 is asserted to give scale 1.5, and the 100 px element becomes 150 px
        // wide.
        p.scaleSlider.setProgress(75);
        assertEquals(1.5f, e.getScale(), 0.001f);
        assertEquals(150, e.getWidth());
        p.findViewById(R.id.resetscale).performClick();
        assertEquals(1f, e.getScale(), 0.001f);
        bar(p, R.id.alpha).setProgress(100);
        assertEquals(100, e.getMaxAlpha());
        // Angle progress 270 is asserted to read as a rotation of 90.
        bar(p, R.id.angle).setProgress(270);
        assertEquals(90, e.getRotation());

        // The animate tab hides the angle panel and turns animation on for the whole engine.
        p.animateButton.performClick();
        assertEquals(View.GONE, p.anglePanel.getVisibility());
        assertTrue(p.animationView.isChecked());
        assertTrue(engine.animating);
        // In this test the speed bars centre on 50: speed-x progress 60 gives 10, and spin-bar
        // progress 40 gives a y speed of -10.
        p.speedXSlider.setProgress(60);
        bar(p, R.id.spin).setProgress(40);
        assertEquals(10, e.getSpeed().x);
        assertEquals(-10, e.getSpeed().y);
        p.spinRateSlider.setProgress(15);
        assertEquals(5, e.getSpinRate());
        p.fadeSlider.setProgress(5);
        assertEquals(5, e.getFadeSpeed());
        // Each reset button puts its value back to 0, including the speed set through the speed-x
        // bar.
        p.findViewById(R.id.resetrotation).performClick();
        p.findViewById(R.id.resetradius).performClick();
        p.findViewById(R.id.resetfade).performClick();
        assertEquals(0, e.getSpeed().x);
        assertEquals(0, e.getSpinRate());
        assertEquals(0, e.getFadeSpeed());
        p.animationView.setChecked(false);
        assertFalse(engine.animating);

        p.colorTab.performClick();
        // On the first colour change, red 255 also moves the alpha slider to 128, giving tint
        // 0x80FF0000; with alpha then at 255, green 0x40 and blue 0x20 the tint reads 0xFFFF4020.
        bar(p, R.id.red).setProgress(255);
        assertEquals(128, p.colorSlider.getProgress());
        assertEquals(0x80FF0000, e.getTint());
        p.colorSlider.setProgress(255);
        bar(p, R.id.green).setProgress(0x40);
        bar(p, R.id.blue).setProgress(0x20);
        assertEquals(0xFFFF4020, e.getTint());

        // While the element is unlocked, the pin tab shows only the pin button.
        p.pinTab.performClick();
        assertEquals(View.VISIBLE, p.pinButton.getVisibility());
        assertEquals(View.GONE, p.unpinButton.getVisibility());
        p.pinButton.performClick();
        assertTrue(engine.isSelectedLocked());
        assertEquals(View.VISIBLE, p.unpinButton.getVisibility());
        // While locked, the speed-x bar springs back to its centre 50 and the element keeps speed
        // 0.
        p.speedXSlider.setProgress(70);
        assertEquals(50, p.speedXSlider.getProgress());
        assertEquals(0, e.getSpeed().x);
        p.unpinButton.performClick();
        assertFalse(engine.isSelectedLocked());
        p.hideIconsButton.performClick();
        assertTrue(e.isHidden());
        p.showIconsButton.performClick();
        assertFalse(e.isHidden());
        // pinok closes the pin panel.
        p.findViewById(R.id.pinok).performClick();
        assertEquals(View.GONE, p.pinPanel.getVisibility());

        // selecting again shows the element's values
        tap(p, 400, 600);
        // Deselecting and then reselecting makes the bars reload from the element: alpha 100,
        // angle 270 and red 255 as set above.
        tap(p, 150, 150);
        assertEquals(100, bar(p, R.id.alpha).getProgress());
        assertEquals(270, bar(p, R.id.angle).getProgress());
        assertEquals(255, bar(p, R.id.red).getProgress());
    }

    @Test
    public void shortcutChoiceIsStoredAndLaunchedByTheWallpaper() throws Exception {
        // Registered before the editor opens, so the app list built after the confirm dialog
        // contains Ex App.
        addLauncherApp();
        final OSLWPreview p = openLwp();
        AppConfig engine = p.getEngine();
        tap(p, 150, 150);
        // The first round clears the shortcut and expects an empty string; the second picks Ex App
        // and expects APP.
        for (String pick : new String[] {app.getString(R.string.editor_noshortcut), "Ex App"}) {
            // resolveList is cleared so that the await below sees the list loaded for this round,
            // not the previous one.
            p.resolveList = null;
            // The shortcut tab asks for confirmation first; its positive button starts loading the
            // app list.
            p.shortcutTab.performClick();
            click(latest(), DialogInterface.BUTTON_POSITIVE);
            await(() -> p.resolveList != null);
            AlertDialog choice = latest();
            shadowOf(choice).clickOnItem(indexOf(shadowOf(choice).getItems(), pick));
            click(choice, DialogInterface.BUTTON_POSITIVE);
            assertEquals(pick.equals("Ex App") ? APP : "", engine.getSelectedShortcut());
        }
        // Menu item 1 saves the editor state.
        shadowOf(p).clickMenuItem(1);
        assertEquals(APP, savedState().getProperty("sl.1.sc"));

        // A freshly set-up service loads the saved state, so a tap on element 1 starts the chosen
        // app instead of the layout's own shortcut.
        AppConfig wp = wallpaper();
        assertTrue(wp.onTouchDown(150, 150));
        assertEquals("com.ex.app.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveKeepsPositionsUnshiftedAndReopensWithThem() throws Exception {
        OSLWPreview p = openLwp();
        // Selecting and dragging by (30,20) puts element 1 at 130,120, and scale progress 75 grows
        // it about its centre to 150 px.
        tap(p, 150, 150);
        touch(p, MotionEvent.ACTION_DOWN, 150, 150);
        touch(p, MotionEvent.ACTION_MOVE, 180, 170);
        touch(p, MotionEvent.ACTION_UP, 180, 170);
        p.scaleSlider.setProgress(75);
        // The swipe moves to page 1, so the save below happens at offsetX -120.
        touch(p, MotionEvent.ACTION_DOWN, 400, 600);
        touch(p, MotionEvent.ACTION_UP, 50, 600);
        assertEquals(-120, AppConfig.offsetX);
        shadowOf(p).clickMenuItem(1);
        assertTrue(p.isFinishing());
        assertEquals(app.getString(R.string.saveok), ShadowToast.getTextOfLatestToast());
        Properties saved = savedState();
        // The saved position ignores the -120 scroll: the centre (180,170) minus half of 150 gives
        // x 105 and y 95.
        assertEquals("1.5", saved.getProperty("sl.1.scale"));
        assertEquals("105", saved.getProperty("sl.1.x"));
        assertEquals("95", saved.getProperty("sl.1.y"));

        // Reopening the editor and starting the wallpaper both read these saved values back.
        OSLWPreview again = openLwp();
        BaseLayer e = element(again.getEngine(), 1);
        assertEquals(1.5f, e.getScale(), 0.001f);
        assertEquals(105, e.getBaseRect().left);
        assertEquals(95, e.getBaseRect().top);
        assertEquals(105, element(wallpaper(), 1).getBaseRect().left);
    }

    @Test
    public void resetQuitAndSetAsWallpaper() throws Exception {
        // A saved state with scale 1.5 is written directly, so the first open starts scaled.
        write(AppConfig.modDir + "/" + LWP, "sl.1.scale=1.5\n");
        OSLWPreview p = openLwp();
        assertEquals(1.5f, element(p.getEngine(), 1).getScale(), 0.001f);
        // Menu item 2 asks before resetting; the negative button keeps the saved file.
        shadowOf(p).clickMenuItem(2);
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(AppConfig.modDir + "/" + LWP).exists());
        shadowOf(p).clickMenuItem(2);
        // The positive button deletes the saved file and reloads, which idle(300) lets finish, so
        // element 1 is back at scale 1.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        idle(300);
        assertFalse(new File(AppConfig.modDir + "/" + LWP).exists());
        assertTrue(p.getEngine().isLoaded());
        assertEquals(1f, element(p.getEngine(), 1).getScale(), 0.001f);

        // quit leaves without saving
        tap(p, 150, 150);
        // Menu item 5 finishes the activity, and the state file is still absent afterwards, so
        // this scale change was not written.
        p.scaleSlider.setProgress(75);
        shadowOf(p).clickMenuItem(5);
        assertTrue(p.isFinishing());
        assertFalse(new File(AppConfig.modDir + "/" + LWP).exists());

        // the option asks first: cancel and back uncheck it, OK keeps it for the save
        write(AppConfig.defaultFile, "other.lwp");
        // defaultFile now names another package, so the save below can be seen to replace it with
        // LWP.
        OSLWPreview q = openLwp();
        q.optionCheckBox.setChecked(true);
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(q.optionCheckBox.isChecked());
        assertFalse(q.optionEnabled);
        q.optionCheckBox.setChecked(true);
        // Cancelling the dialog, as back does, leaves the box unchecked; the looper idle runs the
        // cancel listener.
        latest().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(q.optionCheckBox.isChecked());
        q.optionCheckBox.setChecked(true);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(q.optionEnabled);
        // Saving with the option on writes LWP as the default package and starts the system's live
        // wallpaper chooser.
        shadowOf(q).clickMenuItem(1);
        assertEquals(LWP, TagMatcher.readFirstLine(AppConfig.defaultFile));
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(q).getNextStartedActivity().getAction());
    }

    @Test
    public void playNowShowsTheWallpaperFullScreen() throws Exception {
        // Context item 1 of the prompt starts the preview outside edit mode.
        OSLWPrompt prompt = Robolectric.buildActivity(OSLWPrompt.class).setup().get();
        prompt.onContextItemSelected(new RoboMenuItem(1));
        Intent intent = shadowOf(prompt).getNextStartedActivity();
        OSLWPreview p = open(intent);
        assertFalse(p.isEditMode());
        assertTrue(p.getEngine().isLoaded());
        assertEquals(View.GONE, p.findViewById(R.id.topbar).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.bottombar).getVisibility());

        // a tap starts the element's shortcut, as on the wallpaper
        tap(p, 150, 150);
        // In play mode the tap on element 1 starts com.ex.Main from the layout's sc attribute and
        // selects nothing.
        Intent launched = shadowOf(p.getApplication()).getNextStartedActivity();
        assertEquals("com.ex.Main", launched.getComponent().getClassName());
        assertEquals(-1, p.getEngine().getSelectedIndex());

        // a drag scrolls within the layout's bounds
        touch(p, MotionEvent.ACTION_DOWN, 400, 400);
        // Dragging 100 px left scrolls by -100; the drag on to x -700 would scroll -1100, but the
        // offset stops at 480-960 = -480, the right end of the layout.
        touch(p, MotionEvent.ACTION_MOVE, 300, 400);
        assertEquals(-100, AppConfig.offsetX);
        touch(p, MotionEvent.ACTION_MOVE, -700, 400);
        assertEquals(-480, AppConfig.offsetX);
        touch(p, MotionEvent.ACTION_UP, -700, 400);
    }

    @Test
    public void brokenShortcutOpensAppChoiceThatIsSaved() throws Exception {
        addLauncherApp();
        AppConfig wp = wallpaper();
        // With checkActivities on, starting an activity that nothing resolves fails; com.ex.Main
        // is not registered, so the wallpaper opens OSLWSelectActivity instead.
        shadowOf(app).checkActivities(true);
        wp.onTouchDown(150, 150);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OSLWSelectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("z", -1));

        final OSLWSelectActivity select = Robolectric.buildActivity(OSLWSelectActivity.class, intent).setup().get();
        // The app list fills asynchronously.
        await(() -> select.getListAdapter() != null);
        int row = -1;
        for (int i = 0; i < select.getListAdapter().getCount(); i++)
            if ("Ex App".contentEquals((CharSequence) select.getListAdapter().getItem(i))) row = i;
        select.getListView().performItemClick(null, row, row);
        // The scroll offset changes just before confirming, to show that the saved x does not
        // depend on it.
        AppConfig.offsetX = -120;
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(select.isFinishing());
        assertEquals(APP, element(wp, 1).getShortcut());
        assertEquals(APP, savedState().getProperty("sl.1.sc"));
        // saved unshifted by the wallpaper's scroll, which stays
        assertEquals("100", savedState().getProperty("sl.1.x"));
        assertEquals(-120, AppConfig.offsetX);
    }
}
