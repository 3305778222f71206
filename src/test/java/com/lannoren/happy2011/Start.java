package com.lannoren.happy2011;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;

import com.lannoren.happy2011.stub.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The start: runs the app on Robolectric, its host here, and does the host's part only. It creates OSLWService
 * and its engine through onCreateEngine(), drives the engine's lifecycle as the system does on a 480x800 surface
 * whose canvas draws into a bitmap, then launches the launcher activity as a launcher would and follows each
 * activity the app starts. It writes the wallpaper's frame and each screen that opened as PNG files under
 * target/start/ and prints which activity is showing.
 * Run by `mvn -B test -Pstart`; with -Dstart.manager=true it runs from the resources without assets (manager
 * mode) and starts the stand-in store server first.
 */
@RunWith(Start.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Start {
    /**
     * Boolean.getBoolean is true only when the property is set to "true" in any letter case.
     * Absent or any other value means standalone mode.
     */
    static final boolean MANAGER = Boolean.getBoolean("start.manager");
    static final File OUT = new File("target/start");

    /** Picks the resources with or without assets, whatever the test classpath holds. */
    public static final class Host extends RobolectricTestRunner {
        public Host(Class<?> c) throws InitializationError {
            super(c);
        }

        /**
         * The Robolectric config comes from target/cfg/manager or target/cfg/standalone, so one
         * test source runs against either resource set.
         */
        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream("target/cfg/" + (MANAGER ? "manager" : "standalone")
                    + "/com/android/tools/test_config.properties")) {
                p.load(in);
            } catch (IOException e) {
                // A missing or unreadable config stops the run here instead of silently using
                // default resources.
                throw new IllegalStateException(e);
            }
            return p;
        }
    }

    /** A surface whose canvas draws into a bitmap. */
    static final class BitmapHolder implements SurfaceHolder {
        final Bitmap bitmap;

        BitmapHolder(int w, int h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        /**
         * Every lock returns a fresh Canvas over the same bitmap, so each frame draws over the
         * last and the bitmap holds the latest one. The dirty rect is ignored.
         */
        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * Nothing to post: the pixels are already in the bitmap.
         */
        public void unlockCanvasAndPost(Canvas canvas) { }
        public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        /**
         * No real Surface exists here, so callers get null.
         */
        public Surface getSurface() { return null; }
        public boolean isCreating() { return false; }
        /**
         * Callbacks are not kept; the test drives the engine's lifecycle by direct calls.
         */
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
    }

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = null;
        if (MANAGER) {
            // Manager mode needs external storage to read as mounted before the app looks at it.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            server = StandInServer.start(new File(OUT, "server"));
            app.getSharedPreferences("OSLW", 0).edit().putString("store_base_url", server.baseUrl()).commit();
        }

        // the live wallpaper, as the wallpaper picker shows it
        OSLWService service = Robolectric.setupService(OSLWService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        BitmapHolder holder = new BitmapHolder(480, 800);
        // Same order as the system: create, surface created, surface sized to the bitmap's
        // 480x800, then visible.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        // Waits at most 100 rounds. Each round advances the main looper 100 ms and sleeps 100 ms
        // of real time so other threads can progress. If the renderer never loads, that is printed
        // below, not failed.
        for (int i = 0; i < 100 && !service.getRenderer().isLoaded(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // One more looper second lets frames posted after loading draw into the bitmap before it
        // is saved.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        save(holder.bitmap, "wallpaper.png");
        System.out.println("wallpaper: " + (service.getRenderer().isLoaded()
                ? "showing " + service.getRenderer().getCurrentLwp() : "not loaded"));

        // the launcher, then each activity that the app starts
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, OSLWTabs.class);
        Activity showing = null;
        // At most 5 hops. The walk stops when nothing more was started, when the intent has no
        // component, or when it points outside this package.
        for (int i = 0; i < 5 && intent != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(app.getPackageName()); i++) {
            Activity a = open(intent);
            // A finishing tab activity is not followed. Its current tab's content intent is opened
            // here as a separate activity.
            if (a instanceof TabActivity && !a.isFinishing()) {
                // the tab host starts the activity of its current tab
                ShadowTabHost.ShadowTabSpec tab = Shadow.extract(
                        shadowOf(((TabActivity) a).getTabHost()).getCurrentTabSpec());
                a = open(tab.getContentAsIntent());
            }
            // A finishing activity never replaces the last one that stayed open.
            if (!a.isFinishing()) showing = a;
            // This takes the started intent off the queue. It returns null once nothing more was
            // started, which ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("showing: " + (showing == null ? "none" : showing.getClass().getSimpleName()));

        engine.onVisibilityChanged(false);
        engine.onDestroy();
        if (server != null) server.stop();
    }

    /** Starts an activity as the system does, then writes its screen and the dialog it shows, if any. */
    static Activity open(Intent intent) throws Exception {
        // Throws ClassCastException if the component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        save(screen(a.getWindow()), type.getSimpleName() + ".png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may belong to an earlier activity. Only one this activity owns is
        // saved.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == a)
            save(screen(dialog.getWindow()), type.getSimpleName() + "-dialog.png");
        return a;
    }

    /**
     * Lays out the window at exactly 480x800 px. This matches the mdpi qualifier, where 1 dp is 1
     * px.
     */
    static Bitmap screen(Window window) {
        View root = window.getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    static void save(Bitmap b, String name) throws IOException {
        // The "manager-" prefix keeps both modes' files side by side in target/start. PNG is
        // lossless, so the quality value has no effect.
        try (OutputStream out = new FileOutputStream(new File(OUT, (MANAGER ? "manager-" : "") + name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/start/" + (MANAGER ? "manager-" : "") + name);
    }
}
