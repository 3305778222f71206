/*
 * Drives the wallpaper service's photo element end to end. Each test writes preferences into the
 * "OSLW" file, and start() then creates the service and its engine on an EngineTest.Holder
 * surface. The tests poll the centre pixel of the photo area until the expected colour or text
 * appears. Photos come from images copied out of stubs/server/photos into temporary folders, or
 * from a local HTTP server for the web feeds. Background threads post back to the main looper, so
 * each poll idles it first. tearDown stops the engine and puts back the static AppConfig and
 * PhotoThread fields, which would otherwise carry into the next test.
 */
package com.lannoren.happy2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.lannoren.happy2011.stub.PhotoFeed;
import com.lannoren.happy2011.stub.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

// the photo element of the bundled Happy 2011 package, run from OSLWService
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSlideshowTest {
    /**
     * The tests expect red.png, green.jpg and blue.png to show those colours at their centres.
     */
    static final File PHOTOS = new File("stubs/server/photos");
    /**
     * GREEN allows a few levels of error because green.jpg is a lossy JPEG. Full red, blue, cyan
     * and yellow survive the RGB_565 copy in shown() exactly, so those predicates compare for
     * equality.
     */
    static final IntPredicate RED = c -> c == Color.RED, GREEN = c -> Color.red(c) < 30 && Color.green(c) > 225
            && Color.blue(c) < 30, BLUE = c -> c == Color.BLUE,
            CYAN = c -> c == Color.CYAN, YELLOW = c -> c == Color.YELLOW;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    OSLWService svc;
    ReloadHost engine;
    /**
     * Surface holder handed to every engine callback; start() waits until its posts count is
     * non-zero.
     */
    final EngineTest.Holder holder = new EngineTest.Holder();

    /**
     * Boolean and Integer values are stored as their own types, and anything else is cast to
     * String, so a value of another type throws ClassCastException. commit() writes synchronously,
     * so the service sees the value on its next read.
     */
    void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor ed = app.getSharedPreferences("OSLW", 0).edit();
        if (value instanceof Boolean) ed.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) ed.putInt(key, (Integer) value);
        else ed.putString(key, (String) value);
        ed.commit();
    }

    // binds the service, loads the package and shows the wallpaper
    void start() {
        // The tests shorten PhotoThread.timeUnit, so a timeout of "1" lets photos change quickly
        // enough for the 10 s polls.
        prefs("photo_next_timeout", "1");
        // With random order off, folder photos come in sorted order, and the colour sequences
        // below rely on that.
        prefs("photo_next_random_order", false);
        svc = Robolectric.setupService(OSLWService.class);
        // The engine is driven directly through its WallpaperService.Engine callbacks, as the
        // system would call them.
        engine = (ReloadHost) svc.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        // A 480x800 surface; the bounds the tests expect are worked out for this size.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        // Idles for up to 500 rounds of 20 ms (about 10 s) until the engine has posted a frame. If
        // none arrives, the loop ends without failing.
        for (int i = 0; i < 500 && holder.posts == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            EngineTest.sleep(20);
        }
        engine.onVisibilityChanged(true);
    }

    // a settings screen saved a change
    void settingsChanged() {
        // This is the action the settings screens broadcast after a change, and the service
        // reloads its preferences on it.
        svc.sendBroadcast(new Intent("com.lannoren.happy2011.OSLWReceiver"));
    }

    /**
     * Returns the first PhotoTransition among the renderer's elements and fails the test if the
     * loaded package has none.
     */
    PhotoTransition photo() {
        for (Object e : svc.getRenderer().elements)
            if (e instanceof PhotoTransition)
                return (PhotoTransition) e;
        throw new AssertionError("no photo element");
    }

    // a copy of what the photo area shows now, taken while no reload can recycle it
    Bitmap shown() {
        // Idling first lets photo changes posted by the photo thread take effect before the read.
        shadowOf(Looper.getMainLooper()).idle();
        AppConfig config = svc.getRenderer();
        synchronized (config) {
            // Component 1 is the photo area. The result is null when nothing is loaded or its
            // bitmap has already been recycled.
            BitmapDrawable d = config.isLoaded() ? (BitmapDrawable) photo().getComponentById(1).getDrawable() : null;
            // The copy is RGB_565, the same config text() uses, so sameAs can compare the two.
            return d == null || d.getBitmap().isRecycled() ? null : d.getBitmap().copy(Bitmap.Config.RGB_565, false);
        }
    }

    // the colour at the centre of the photo area, 0 when none is shown
    int centre() {
        Bitmap b = shown();
        // For example, a 400x300 area is sampled at (200,150).
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Polls about every 2 ms for up to 10 s and returns the first centre colour the predicate
     * accepts, so a caller can compare later frames against it. On timeout, the failure reports
     * the last colour in hex.
     */
    int await(IntPredicate colour) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            int c = centre();
            if (colour.test(c))
                return c;
            EngineTest.sleep(2);
        }
        throw new AssertionError("photo area shows " + Integer.toHexString(centre()));
    }

    // the "no photo" text as PhotoTransition draws it over the photo area
    static Bitmap text(String s, int w, int h) {
        // Rebuilds the expected frame at the photo area's size so awaitText can match it exactly.
        // Any change to how PhotoTransition draws this text (size, colour, offset, layout) has to
        // be repeated here.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        Paint p = new Paint();
        p.setDither(true);
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setTextSize(20);
        // Mid-grey 0xff808080 on black, with a 20 px text size.
        p.setColor(0xff808080);
        // Text starts a third of the way down; a 300 px high area puts it at y=100.
        c.translate(0, h / 3);
        // The layout wraps at the full width and centres each line, so a long message spans
        // several centred lines.
        new StaticLayout(s, new TextPaint(p), w, Layout.Alignment.ALIGN_CENTER, 1f, 1f, true).draw(c);
        return b;
    }

    void awaitText(String s) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            Bitmap b = shown();
            // sameAs compares size, config and every pixel, so it matches only once any transition
            // into the text has finished.
            if (b != null && b.sameAs(text(s, b.getWidth(), b.getHeight())))
                return;
            EngineTest.sleep(10);
        }
        throw new AssertionError("photo area does not show: " + s);
    }

    /**
     * Creates a fresh folder under the temporary folder and copies the named images into it. With
     * no names it stays empty, which gives the no-photo case.
     */
    File folder(String name, String... photos) throws Exception {
        File dir = tmp.newFolder(name);
        for (String p : photos)
            Files.copy(new File(PHOTOS, p).toPath(), new File(dir, p).toPath());
        return dir;
    }

    @After
    public void tearDown() {
        // Stops the engine and service before the statics are reset, so no photo thread keeps
        // running with changed settings.
        EngineTest.stop(svc, engine);
        EngineTest.reset();
        // These fields are static, so without resetting them a later test would start with this
        // test's values.
        PhotoThread.timeUnit = 60000L;
        AppConfig.photoSource = AppConfig.photoWebSource = AppConfig.photoNextRandom = AppConfig.photoBorder = 0;
        AppConfig.photoFolder = AppConfig.photoEffect = AppConfig.photoWebKeyword = AppConfig.photoWebUsername = "";
        AppConfig.photoRandomOrder = AppConfig.photoTouchErase = AppConfig.photoFrame = AppConfig.photoNextTimeout = 1;
        AppConfig.photoTransition = "1;2;4;8";
        AppConfig.photoTransitionStep = 50;
        // -16777216 is 0xff000000, opaque black.
        AppConfig.photoFrameColor = -16777216;
        AppConfig.photoWebWifi = AppConfig.photoWebBatteryLevel = AppConfig.photoWebBatteryCharging = 0;
        // Cleared so a later test doesn't fetch from this test's stopped server.
        AppConfig.picasaFeedUrl = AppConfig.flickrFeedUrl = null;
        // Drops the saved folder scan so the next test scans storage again.
        OSLWSelectPhotoFolder.scannedFolders = null;
    }

    @Test
    public void localFoldersShowOnePhotoThenAnotherOrTheNoPhotoText() throws Exception {
        // 300 ms per timeout unit keeps the cycle of three photos well within await's 10 s limit.
        PhotoThread.timeUnit = 300;
        prefs("photo_source", "0");
        // Two folders joined by a newline: a holds red.png, and b holds green.jpg and blue.png.
        prefs("photo_folder", folder("a", "red.png") + "\n" + folder("b", "green.jpg", "blue.png"));
        // Transition 0 swaps photos without a blend, so the centre jumps straight from one colour
        // to the next.
        prefs("photo_transition", "0");
        start();
        // sorted, one every photo_next_timeout, round and round
        await(RED);
        // Folder a gives red, then folder b sorted gives blue.png before green.jpg, and then the
        // cycle restarts at red.
        await(BLUE);
        await(GREEN);
        await(RED);

        // closing frees the photo buffers only once the photo thread has ended
        PhotoTransition p = photo();
        AppConfig config = svc.getRenderer();
        // close runs on its own thread because it is expected to block while the photo thread is
        // held on the element's monitor.
        Thread closer = new Thread(config::close);
        synchronized (p) {
            // the photo thread waits here to show its next photo
            while (config.photoThread.getState() != Thread.State.BLOCKED)
                EngineTest.sleep(5);
            // With the photo thread stalled, close gets up to a second to run. The buffer must
            // still be intact afterwards, because close has to wait for the photo thread.
            closer.start();
            closer.join(1000);
            assertFalse(p.buffers[0].isRecycled());
        }
        closer.join();
        // Only after the unbounded join, once the monitor is released and close has returned, is
        // buffer 0 recycled.
        assertTrue(p.buffers[0].isRecycled());

        // An empty folder replaces both folders, and the broadcast makes the service reload, so
        // the no-photo message appears.
        prefs("photo_folder", folder("empty").toString());
        settingsChanged();
        awaitText(app.getString(R.string.nophoto));
    }

    @Test
    public void transitionEffectFrameAndBorderFollowTheSettings() throws Exception {
        PhotoThread.timeUnit = 300;
        prefs("photo_source", "0");
        prefs("photo_folder", folder("a", "red.png", "blue.png").toString());
        prefs("photo_transition", "1");
        prefs("photo_effect", "3");
        prefs("photo_frame", true);
        // The colour is stored as the decimal string of its int, the same form the colour picker
        // saves.
        prefs("photo_frame_color", String.valueOf(Color.BLUE));
        // Border is stored as an Integer, while the other values are strings.
        prefs("photo_border", 6);
        start();
        // blue, then red through the negative effect, faded from one into the other
        await(YELLOW);
        // In the fade from yellow (255,255,0) to cyan (0,255,255), green stays full while red
        // falls and blue rises. Red and blue both above 40 therefore catches a blended frame.
        await(c -> c != Color.YELLOW && Color.green(c) > 225 && Color.red(c) > 40 && Color.blue(c) > 40);
        await(CYAN);

        // the photo element is 6 px smaller on each side, in its place, inside a frame of the chosen colour
        PhotoTransition p = photo();
        assertFalse(p.hasCustomPosition());
        // 914-526 = 388 wide and 714-426 = 288 high, which is the 400x300 area of the touch test
        // less 6 px on each side.
        assertEquals(new Rect(526, 426, 914, 714), p.getBounds());
        Rect area = p.getComponentById(1).getBounds();
        // Component 100 is the frame's left strip: 10 px wide and as tall as the photo area.
        Rect left = p.getComponentById(100).getBounds();
        assertEquals(new Rect(area.left, area.top, area.left + 10, area.bottom), left);
        // The frame bitmap carries the colour saved in photo_frame_color.
        assertEquals(Color.BLUE, ((BitmapDrawable) p.getComponentById(100).getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void touchErasesThePhotoAndMovesOn() throws Exception {
        // 5000 ms per unit holds each photo long enough for the touch and erase checks.
        PhotoThread.timeUnit = 5000;
        prefs("photo_source", "0");
        prefs("photo_folder", folder("a", "red.png", "blue.png").toString());
        prefs("photo_transition", "0");
        start();
        // Either photo is accepted first; the colour found is kept so the later checks can tell
        // frames apart.
        int first = await(RED.or(BLUE));
        // the second home-screen page holds the photo
        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, 0, 0);
        Rect r = photo().getBounds();
        // At this offset the photo element spans (40,420) to (440,720), and the tap lands at its
        // centre (240,570).
        assertEquals(new Rect(40, 420, 440, 720), r);
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // the wallpaper shows through, then the slideshow moves on at its next timeout
        await(c -> c != first && c != 0 && !RED.or(BLUE).test(c));
        // The next photo must differ from the first, so with two photos it is the other one.
        await(c -> c != first && RED.or(BLUE).test(c));
    }

    @Test
    public void webPhotosComeFromTheSourceFeed() throws Exception {
        // Serves the feeds under PhotoFeed.PATH from a temporary folder. It is stopped in finally
        // even when an await fails.
        StandInServer server = StandInServer.start(tmp.newFolder("server"));
        try {
            // AppConfig reads both feed addresses from these preferences, so every fetch goes to
            // the local server.
            prefs("picasa_feed_url", server.baseUrl() + PhotoFeed.PATH + "/picasa");
            prefs("flickr_feed_url", server.baseUrl() + PhotoFeed.PATH + "/flickr");
            PhotoThread.timeUnit = 300;
            prefs("photo_source", "2");
            prefs("photo_websource", "0");
            prefs("photo_web_keyword", "sea");
            prefs("photo_transition", "0");
            start();
            // Flickr photos tagged "sea", downloaded one by one and not kept
            await(RED);
            await(BLUE);
            await(RED);
            // The cache folder is empty after three photos, so each downloaded photo is deleted
            // once shown.
            assertEquals(0, new File(AppConfig.cacheDir).list().length);

            // a Picasa user's photos
            prefs("photo_source", "1");
            prefs("photo_websource", "1");
            prefs("photo_web_username", "anna");
            // The broadcast makes the service reread the source without being restarted.
            settingsChanged();
            await(GREEN);

            // no photo for that keyword
            prefs("photo_source", "2");
            prefs("photo_websource", "0");
            prefs("photo_web_keyword", "nothing here");
            settingsChanged();
            // The expected message joins the no-Flickr-photo text, the keyword title, a colon and
            // the keyword.
            awaitText(app.getString(R.string.nophoto_flickr) + " " + app.getString(R.string.photo_web_keyword_title)
                    + ": nothing here");
        } finally {
            server.stop();
        }
    }

    @Test
    public void webDownloadWaitsForWifiAndBattery() {
        AppConfig.flickrFeedUrl = "http://127.0.0.1:1/feed";
        AppConfig.photoWebWifi = 1;
        // Built on its own, with no wallpaper running, to check only its download conditions.
        ImageSource source = new ImageSource(app, "", false, 2);
        // on the mobile network
        assertFalse(source.needsDownload());
        // While downloading isn't allowed the URL is an empty string. This is distinct from the
        // null given when the feed can't be read.
        assertEquals("", source.getNextImageUrl());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Making Wi-Fi the active network meets the photo_web_wifi condition.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(source.needsDownload());

        AppConfig.photoWebBatteryLevel = 1;
        // Sticky ACTION_BATTERY_CHANGED intents set the battery state ImageSource sees. Level 10
        // of scale 100 blocks the download, and 80 of 100 allows it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
        assertFalse(source.needsDownload());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        assertTrue(source.needsDownload());
        AppConfig.photoWebBatteryCharging = 1;
        // With charging also required, the last battery intent has no plugged extra, so there is
        // no URL.
        assertEquals("", source.getNextImageUrl());
        // Adding plugged=1 meets the charging condition.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("plugged", 1));
        assertTrue(source.needsDownload());
        // a feed that can't be read gives no photo
        assertNull(source.getNextImageUrl());
    }

    @Test
    public void folderChoiceListsEveryFolderWithImages() throws Exception {
        // Robolectric's external storage directory, which the folder scan walks.
        File root = Environment.getExternalStorageDirectory();
        File camera = new File(root, "DCIM/Camera"), old = new File(camera, "old"), b = new File(root, "b");
        for (File dir : new File[] {old, b, new File(root, "Music")})
            dir.mkdirs();
        // Music holds only a text file, so it must not be listed.
        Files.write(new File(root, "Music/notes.txt").toPath(), "not a photo".getBytes());
        for (String[] f : new String[][] {{"green.jpg", camera + ""}, {"red.png", camera + ""}, {"blue.png", old + ""},
                {"blue.png", b + ""}})
            Files.copy(new File(PHOTOS, f[0]).toPath(), new File(f[1], f[0]).toPath());
        // green.jpg is given an older modification time, so red.png is the newest photo in
        // DCIM/Camera.
        new File(camera, "green.jpg").setLastModified(1000000000000L);
        // The folder saved before, which the list must show as selected.
        AppConfig.photoFolder = b.toString();

        OSLWSelectPhotoFolder screen = Robolectric.buildActivity(OSLWSelectPhotoFolder.class).setup().get();
        // Idles for up to 500 rounds of 20 ms until the background scan fills the adapter.
        for (int i = 0; i < 500 && screen.adapter.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            EngineTest.sleep(20);
        }
        // each folder with its count and its last photo; the folder chosen before is selected
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < screen.adapter.getCount(); i++) {
            PhotoFolder f = (PhotoFolder) screen.adapter.getItem(i);
            // Names are cut to the part after the storage root, for example /DCIM/Camera.
            list.append(f.getName().substring(root.toString().length())).append(' ').append(f.getCount())
                    .append(f.isSelected() ? " selected" : "").append(", ");
        }
        // Camera has two images, Camera/old and b one each, and Music, with no image, is absent.
        assertEquals("/DCIM/Camera 2, /DCIM/Camera/old 1, /b 1 selected, ", list.toString());
        PhotoFolder first = (PhotoFolder) screen.adapter.getItem(0);
        // The folder's time is that of its newest photo, red.png, not the older green.jpg.
        assertEquals(new File(camera, "red.png").lastModified(), first.getModified());
        // A red pixel at (64,64) shows the thumbnail is made from red.png, the newest photo.
        assertEquals(Color.RED, first.getThumbnail().getPixel(64, 64));
    }
}
