/*
 * Robolectric tests of the live wallpaper as OSLWService runs it on the bundled package. The
 * service is set up, its engine created and handed a recording SurfaceHolder, and each test then
 * drives visibility, touches, sensor events, wallpaper offsets or settings broadcasts. Drawing is
 * observed through Holder: its canvases log every bitmap with its rotation and alpha, plus every
 * text, and awaitPost polls its post count while idling the main looper. Settings reach the engine
 * by writing the OSLW shared preferences and sending the OSLWReceiver broadcast, which reloads the
 * renderer. AppConfig's static fields and the service's instance are reset after each test because
 * they persist in one JVM.
 */
package com.lannoren.happy2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lannoren.happy2011.stub.StandInServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

// the live wallpaper run from OSLWService on the bundled Happy 2011 package
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    OSLWService svc;
    ReloadHost engine;
    /**
     * One recording surface serves every frame of a test; its lists are cleared before the frames
     * a test inspects.
     */
    final Holder holder = new Holder();

    // a surface whose canvas records what is drawn on it
    static final class Holder implements SurfaceHolder {
        /**
         * Counts unlockCanvasAndPost calls, one per finished frame.
         */
        int posts;
        /**
         * bitmaps, angles and alphas run in parallel, so entry i of each describes the same draw
         * call.
         */
        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<Float> angles = new ArrayList<>();
        final List<Integer> alphas = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        /**
         * Canvas that keeps a running rotation so that each recorded bitmap is paired with the
         * angle it was drawn at.
         */
        final class Frame extends Canvas {
            /**
             * Sum of rotate calls since the last restore.
             */
            float angle;

            void record(Bitmap b, Paint p) {
                bitmaps.add(b);
                angles.add(angle);
                // A null paint draws fully opaque, recorded as 255.
                alphas.add(p == null ? 255 : p.getAlpha());
            }
            @Override public void rotate(float degrees) { angle += degrees; }
            /**
             * Restore drops all rotation at once, which matches unnested save and restore pairs.
             */
            @Override public void restore() { angle = 0; }
            /**
             * Every drawBitmap overload funnels into record, so the lists catch a bitmap whichever
             * form of drawing the engine uses.
             */
            @Override public void drawBitmap(Bitmap b, float l, float t, Paint p) { record(b, p); }
            @Override public void drawBitmap(Bitmap b, Rect s, Rect d, Paint p) { record(b, p); }
            @Override public void drawBitmap(Bitmap b, Rect s, RectF d, Paint p) { record(b, p); }
            @Override public void drawBitmap(Bitmap b, Matrix m, Paint p) { record(b, p); }
            @Override public void drawText(String text, float x, float y, Paint p) { texts.add(text); }
        }

        void clear() {
            bitmaps.clear();
            angles.clear();
            alphas.clear();
            texts.clear();
        }
        /**
         * A fresh Frame per lock, so rotation starts at 0 in every frame.
         */
        public Canvas lockCanvas() { return new Frame(); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { posts++; }
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        /**
         * Same 480x800 size that start passes to onSurfaceChanged.
         */
        public Rect getSurfaceFrame() { return new Rect(0, 0, 480, 800); }
        public Surface getSurface() { return null; }
    }

    @Before
    public void clearTemplate() {
        // Cleared before each test as well as after, so no template properties from earlier code
        // are loaded.
        AppConfig.templateProps = null;
    }

    // the system binds the service, creates its engine and hands it a 480x800 surface
    void start() {
        // legacy graphics log every bitmap drawn into another; the cut transition keeps the photo's log short
        prefs("photo_transition", "0");
        svc = Robolectric.setupService(OSLWService.class);
        // onCreateEngine is called directly, and the engine then gets the system's callbacks in
        // order: create, surface created, surface changed; start returns after the first frame.
        engine = (ReloadHost) svc.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        awaitPost();
    }

    // runs the UI thread until the engine has drawn once more
    void awaitPost() {
        // Waits for one post beyond the current count, polling up to 500 times with 20 ms sleeps,
        // about ten seconds, and idling the main looper each time so that posted draws run.
        int n = holder.posts + 1;
        for (int i = 0; i < 500 && holder.posts < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        assertTrue("engine drew nothing", holder.posts >= n);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    void broadcast() {
        // Pending work is idled first so that earlier frames are not counted; the records are then
        // cleared, and after sending, the reload is awaited through the next post.
        shadowOf(Looper.getMainLooper()).idle();
        holder.clear();
        svc.sendBroadcast(new Intent("com.lannoren.happy2011.OSLWReceiver"));
        awaitPost();
    }

    AppConfig config() {
        return svc.getRenderer();
    }

    BaseLayer element(int i) {
        return (BaseLayer) config().elements.get(i);
    }

    Bitmap image(String name) {
        // Bitmaps come from the renderer's image cache, so the test compares them with drawn
        // bitmaps by identity.
        return config().getImageCache().getDrawable(name).getBitmap();
    }

    String tmp(String name) {
        // Path of a file unpacked from the package.
        return svc.getDir("ownskin", Context.MODE_PRIVATE) + "/tmp/" + name;
    }

    void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor ed = RuntimeEnvironment.getApplication()
                .getSharedPreferences("OSLW", 0).edit();
        // Only Boolean and String are accepted; numbers such as fps go in as strings, and any
        // other type fails the cast.
        if (value instanceof Boolean) ed.putBoolean(key, (Boolean) value);
        else ed.putString(key, (String) value);
        // commit writes synchronously, so the following broadcast reads the new value.
        ed.commit();
    }

    @After
    public void tearDown() {
        stop(svc, engine);
        reset();
    }

    // the system hides and destroys the engine; the service closes its renderer
    static void stop(OSLWService svc, ReloadHost engine) {
        // The null checks let tearDown run after a test failed before start finished.
        if (engine != null) {
            engine.onVisibilityChanged(false);
            engine.onDestroy();
        }
        if (svc != null)
            svc.getRenderer().close();
    }

    static void reset() {
        AppConfig.templateProps = null;
        // Static defaults the tests start from; without them a value such as fps 5 from one test
        // would carry into the next.
        AppConfig.soundFlags = 1;
        AppConfig.fps = 10;
        AppConfig.shortcutMode = 1;
        AppConfig.lockBackground = 0;
        AppConfig.ownBackground = 0;
        AppConfig.ownBackgroundImg = "";
        AppConfig.ownBackgroundColorOn = 0;
        AppConfig.ownBackgroundColor = -16777216;
        AppConfig.offsetX = AppConfig.offsetY = 0;
        AppConfig.offsetScaleX = AppConfig.offsetScaleY = 0;
        AppConfig.deviceWidth = AppConfig.deviceHeight = 0;
        AppConfig.storeBaseUrl = null;
        AppConfig.photoTransition = "1;2;4;8";
        // Clears the service's private static instance.
        ReflectionHelpers.setStaticField(OSLWService.class, "instance", null);
    }

    @Test
    public void firstRunUnpacksOnceAndDrawsOrShowsTheError() throws Exception {
        start();
        assertTrue(config().isLoaded());
        assertEquals("2.4.0", TagMatcher.readFirstLine(tmp("version")));
        assertEquals("happy2011.lwp", TagMatcher.readFirstLine(AppConfig.defaultFile));
        // The bundled package has 17 elements, and bg.png and text.png appear among the drawn
        // bitmaps.
        assertEquals(17, config().elements.size());
        assertTrue(holder.bitmaps.contains(image("bg.png")));
        assertTrue(holder.bitmaps.contains(image("text.png")));

        // a second run does not unpack again
        new File(tmp("marker")).createNewFile();
        // A marker file in the unpacked directory survives the reload, which shows the package was
        // not extracted again.
        svc.reloadEngine();
        awaitPost();
        assertTrue(config().isLoaded());
        assertTrue(new File(tmp("marker")).exists());

        // a broken package shows the text of its status
        try (FileWriter w = new FileWriter(tmp("oslw.xml"))) {
            // A truncated oslw.xml makes the next load fail.
            w.write("<oslw><screen w=\"100%\"");
        }
        holder.clear();
        svc.reloadEngine();
        awaitPost();
        assertFalse(config().isLoaded());
        // The frame's only text is the errlwpxml string.
        assertEquals(List.of(svc.getString(R.string.errlwpxml)), holder.texts);

        // and the next run unpacks it afresh
        svc.reloadEngine();
        awaitPost();
        // After the failure the reload extracts again, which removes the marker and restores a
        // loadable layout.
        assertTrue(config().isLoaded());
        assertFalse(new File(tmp("marker")).exists());
    }

    @Test
    public void animationRunsWhileVisibleAndStopsWhenHidden() throws Exception {
        // the editor's saved state fades the animator (element 4)
        File state = new File(RuntimeEnvironment.getApplication().getDir("ownskin", 0), "mod/happy2011.lwp");
        state.getParentFile().mkdirs();
        Files.write(state.toPath(), "sl.4.alphad=51\n".getBytes());
        start();
        BaseLayer text = element(3);
        // Element 3 moves on its own while animating; its starting left edge is kept for
        // comparison.
        int x0 = text.getBounds().left;
        engine.onVisibilityChanged(true);
        assertFalse(svc.suspended);
        Bitmap a = image("a.png"), b = image("b.png");
        Set<Bitmap> frames = new HashSet<>();
        Set<Float> angles = new HashSet<>();
        Set<Integer> alphas = new HashSet<>();
        // Runs up to 200 frames and stops once both animator images, at least three angles and at
        // least three alphas were seen; the fade from the saved state is what lets alphas vary.
        for (int n = 0; n < 200 && (frames.size() < 2 || angles.size() < 3 || alphas.size() < 3); n++) {
            frame();
            sleep(40);
            for (int i = 0; i < holder.bitmaps.size(); i++) {
                // Only draws of a.png and b.png count, matched by identity with the cached
                // bitmaps.
                if (holder.bitmaps.get(i) == a || holder.bitmaps.get(i) == b) {
                    frames.add(holder.bitmaps.get(i));
                    angles.add(holder.angles.get(i));
                    alphas.add(holder.alphas.get(i));
                }
            }
        }
        assertNotEquals(x0, text.getBounds().left);
        assertEquals(2, frames.size());
        assertTrue(angles.size() > 2);
        assertTrue(alphas.size() > 2);

        engine.onVisibilityChanged(false);
        // Hiding suspends the service and ends the animation thread, which must exit within 2 s.
        assertTrue(svc.suspended);
        config().animationThread.join(2000);
        assertFalse(config().animationThread.isAlive());
        // Neither the element's position nor the post count may change through 300 ms of real time
        // and one second of looper time.
        int x1 = text.getBounds().left, posts = holder.posts;
        sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(x1, text.getBounds().left);
        assertEquals(posts, holder.posts);
    }

    void touch(int action, Rect r) {
        // The touch lands at the centre of the rectangle, in surface coordinates.
        MotionEvent ev = MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0);
        engine.onTouchEvent(ev);
        ev.recycle();
    }

    void tap(Rect r) {
        touch(MotionEvent.ACTION_DOWN, r);
        touch(MotionEvent.ACTION_UP, r);
    }

    // the next frame of the visible wallpaper
    void frame() {
        // Clears the records and advances the looper 100 ms, so the lists hold what was drawn in
        // that time.
        holder.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void touchPlaysTheElementSoundAndSwitchesTheActor() {
        start();
        engine.onVisibilityChanged(true);
        // SoundPool is shadowed, so playback is recorded by file path.
        ShadowSoundPool pool = shadowOf(config().getSoundCache().pool);
        tap(element(4).getBounds());
        assertTrue(pool.wasPathPlayed(tmp("tap.ogg")));

        // Element 15 switches image on touch: d.png while pressed, e.png after release.
        Rect actor = element(15).getBounds();
        touch(MotionEvent.ACTION_DOWN, actor);
        assertTrue(pool.wasPathPlayed(tmp("pop.ogg")));
        frame();
        assertTrue(holder.bitmaps.contains(image("d.png")));
        touch(MotionEvent.ACTION_UP, actor);
        frame();
        assertTrue(holder.bitmaps.contains(image("e.png")));

        // with sound_touch off a touch plays nothing
        prefs("sound_touch", false);
        // The broadcast reloads the renderer, which builds a new sound cache, so the pool shadow
        // is fetched again.
        broadcast();
        pool = shadowOf(config().getSoundCache().pool);
        tap(element(4).getBounds());
        touch(MotionEvent.ACTION_DOWN, element(15).getBounds());
        frame();
        // The actor still switches although no sound plays.
        assertTrue(holder.bitmaps.contains(image("d.png")));
        assertFalse(pool.wasPathPlayed(tmp("tap.ogg")));
        assertFalse(pool.wasPathPlayed(tmp("pop.ogg")));
    }

    @Test
    public void shortcutLaunchesOnTapOrDoubleTapAndFallsBackToThePicker() {
        start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Rect clock = element(5).getBounds();
        // The shortcut of element 5 in the bundled package targets this clock activity.
        ComponentName deskClock = new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
        tap(clock);
        assertEquals(deskClock, app.getNextStartedActivity().getComponent());

        // Mode 2 needs a second tap: the first starts nothing, the second launches.
        prefs("shortcut_mode", "2");
        broadcast();
        // Bounds are read again because the reload rebuilt the elements.
        tap(clock = element(5).getBounds());
        assertNull(app.getNextStartedActivity());
        tap(clock);
        assertEquals(deskClock, app.getNextStartedActivity().getComponent());

        // an app that is not installed: the picker opens for this element
        app.checkActivities(true);
        // With checkActivities on, the clock activity does not resolve, so the tap opens the
        // picker, whose extra z is asserted to be 5.
        tap(clock);
        Intent picker = app.getNextStartedActivity();
        assertEquals(OSLWSelectActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(5, picker.getIntExtra("z", -1));
    }

    @Test
    public void shakePlaysShakeSoundsAndActorEventsAtMostOnceIn3s() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before start so that the engine finds it when it becomes
        // visible.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        prefs("sound_shake", true);
        start();
        engine.onVisibilityChanged(true);
        assertTrue(shadowOf(sm).hasListener(engine));
        ShadowSoundPool pool = shadowOf(config().getSoundCache().pool);
        // The magnitude sqrt(25²+5²+9.8²) ≈ 27.3 is far above the 9.8 of gravity alone.
        SensorEvent shake = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {25, 5, 9.8f}).build();
        shadowOf(sm).sendSensorEventToListeners(shake);
        // Sounds play asynchronously, so the loop polls up to 100 times with 20 ms sleeps for
        // both.
        for (int i = 0; i < 100 && !(pool.wasPathPlayed(tmp("tap.ogg")) && pool.wasPathPlayed(tmp("pop.ogg"))); i++)
            sleep(20);
        frame();
        assertTrue(holder.bitmaps.contains(image("d.png")));

        // a second shake within 3 s plays nothing more
        shadowOf(sm).sendSensorEventToListeners(shake);
        // After 300 ms each sound still has exactly one playback.
        sleep(300);
        assertEquals(1, pool.getPathPlaybacks(tmp("tap.ogg")).size());
        assertEquals(1, pool.getPathPlaybacks(tmp("pop.ogg")).size());
        engine.onVisibilityChanged(false);
        // Hiding unregisters the sensor listener.
        assertFalse(shadowOf(sm).hasListener(engine));
    }

    @Test
    public void offsetsMoveTheLayoutAndOwnBackgroundsReplaceElementZero() throws Exception {
        start();
        // The bundled layout is 960 px wide, two 480 px screens.
        assertEquals(960, AppConfig.screenWidth);
        // Offset 0.5 with xPixels -240 moves every element left by 240, so element 4 at 60 goes to
        // -180.
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, -240, 0);
        assertEquals(-240, element(0).getBounds().left);
        assertEquals(60 - 240, element(4).getBounds().left);

        prefs("lock_background", true);
        broadcast();
        // With lock_background on, element 0 stays at 0 while the others follow xPixels -480.
        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -480, 0);
        assertEquals(0, element(0).getBounds().left);
        assertEquals(60 - 480, element(4).getBounds().left);

        File own = new File(svc.getFilesDir(), "own.png");
        // c.png from the package serves as the user's own image.
        Files.copy(new File(tmp("c.png")).toPath(), own.toPath());
        prefs("own_background", true);
        prefs("own_background_img", own.getPath());
        broadcast();
        // The own image is cached as ext.own_background_img, drawn as element 0's first component
        // and scaled to the layout width of 960.
        BitmapDrawable ownImage = config().getImageCache().getDrawable("ext.own_background_img");
        assertSame(ownImage, element(0).getComponent(0).getDrawable());
        assertEquals(960, ownImage.getBitmap().getWidth());
        assertTrue(holder.bitmaps.contains(ownImage.getBitmap()));

        prefs("own_background", false);
        prefs("own_background_color", true);
        // The colour preference holds the ARGB int as a string.
        prefs("own_background_color_val", String.valueOf(0xffff0000));
        broadcast();
        BitmapDrawable colour = config().getImageCache().getDrawable("ext.own_background_img");
        assertSame(colour, element(0).getComponent(0).getDrawable());
        // The colour background is a bitmap one pixel wide, whose shadow description records the
        // colour it was filled with.
        assertEquals(1, colour.getBitmap().getWidth());
        assertTrue(shadowOf(colour.getBitmap()).getDescription().contains(String.valueOf(0xffff0000)));
    }

    @Test
    public void settingsBroadcastReloadsWithNewPrefsAndSwitchesTemplate() {
        start();
        // no frame is drawn while a load thread closes or loads the engine
        int posts = holder.posts;
        // The renderer's monitor is held across reloadEngine and a direct run(), and the post
        // count must stay the same; frames resume once the lock is released.
        synchronized (config()) {
            svc.reloadEngine();
            engine.run();
        }
        assertEquals(posts, holder.posts);
        awaitPost();
        // A reload replaces the elements collection, so the old reference differs from the new
        // one.
        Vector before = config().elements;
        prefs("fps", "5");
        broadcast();
        assertEquals(5, AppConfig.fps);
        assertTrue(config().isLoaded());
        assertNotSame(before, config().elements);

        // another template: its package replaces the unpacked one
        AppConfig.templateProps.setProperty("total", "2");
        // templateProps, filled by the first load, now list a second template whose package does
        // not exist; choosing it removes the unpacked files and draws errlwpfile.
        AppConfig.templateProps.setProperty("1.id", "missing.lwp");
        prefs("template", "1");
        broadcast();
        assertFalse(config().isLoaded());
        assertFalse(new File(tmp("oslw.xml")).exists());
        assertEquals(List.of(svc.getString(R.string.errlwpfile)), holder.texts);
        // Template 0 brings back happy2011.lwp.
        prefs("template", "0");
        broadcast();
        assertTrue(config().isLoaded());
        assertEquals("happy2011.lwp", config().getCurrentLwp());
    }

    @Test
    public void shutdownClosesTheEngineAndReportsUsage() throws Exception {
        // Temporary directory where the server keeps catalogue.properties.
        File data = Files.createTempDirectory("server").toFile();
        StandInServer server = StandInServer.start(data);
        try {
            // Usage reports go to the server's base URL.
            prefs("store_base_url", server.baseUrl());
            start();
            engine.onVisibilityChanged(true);
            // The shutdown receiver is called directly; it closes the engine and the report
            // arrives later, so the catalogue is polled for up to ten seconds.
            new OSLWShutdown().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SHUTDOWN));
            assertFalse(config().isLoaded());
            // the store counts the seconds under the template's package
            File catalogue = new File(data, "catalogue.properties");
            for (int i = 0; i < 100 && !Files.readString(catalogue.toPath()).contains("happy2011.seconds="); i++)
                Thread.sleep(100);
            assertTrue(Files.readString(catalogue.toPath()).contains("happy2011.seconds="));
            int posts = holder.posts;
            // No frame is posted after shutdown.
            frame();
            assertEquals(posts, holder.posts);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
