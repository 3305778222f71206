package com.lannoren.happy2011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// the photo element of the bundled Happy 2011 package, run from OSLWService
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSlideshowTest {
    static final File PHOTOS = new File("stubs/server/photos");
    OSLWService svc;
    ReloadHost engine;
    final EngineTest.Holder holder = new EngineTest.Holder();

    void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor ed = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("OSLW", 0).edit();
        if (value instanceof Boolean) ed.putBoolean(key, (Boolean) value);
        else ed.putString(key, (String) value);
        ed.commit();
    }

    // binds the service, loads the package and shows the wallpaper
    void start() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PhotoThread.timeUnit = 300;
        prefs("photo_next_timeout", "1");
        prefs("photo_next_random_order", false);
        svc = Robolectric.setupService(OSLWService.class);
        engine = (ReloadHost) svc.onCreateEngine();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        for (int i = 0; i < 500 && !svc.getRenderer().isLoaded(); i++)
            EngineTest.sleep(20);
        engine.onVisibilityChanged(true);
    }

    PhotoTransition photo() {
        for (Object e : svc.getRenderer().elements)
            if (e instanceof PhotoTransition)
                return (PhotoTransition) e;
        throw new AssertionError("no photo element");
    }

    // the bitmap the photo area shows now
    Bitmap shown() {
        BitmapDrawable d = (BitmapDrawable) photo().getComponentById(1).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    static String name(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        if (r > 200 && g < 60 && b < 60) return "red";
        if (r < 60 && g > 200 && b < 60) return "green";
        if (r < 60 && g < 60 && b > 200) return "blue";
        if (r < 60 && g > 200 && b > 200) return "cyan";
        return Integer.toHexString(c);
    }

    // the colour at the centre of the photo area
    String centre() {
        Bitmap b = shown();
        return b == null ? "none" : name(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    void await(String colour) {
        for (int i = 0; i < 400 && !colour.equals(centre()); i++)
            EngineTest.sleep(10);
        assertEquals(colour, centre());
    }

    // the "no photo" text as PhotoTransition draws it over the photo area
    static Bitmap text(String s, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        Paint p = new Paint();
        p.setDither(true);
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setTextSize(20);
        p.setColor(0xff808080);
        c.translate(0, h / 3);
        new StaticLayout(s, new TextPaint(p), w, Layout.Alignment.ALIGN_CENTER, 1f, 1f, true).draw(c);
        return b;
    }

    void awaitText(String s) {
        Bitmap want = null;
        for (int i = 0; i < 400; i++) {
            Bitmap b = shown();
            if (b != null) {
                want = text(s, b.getWidth(), b.getHeight());
                if (b.sameAs(want))
                    return;
            }
            EngineTest.sleep(10);
        }
        throw new AssertionError("photo area does not show: " + s);
    }

    File folder(String name, String... photos) throws Exception {
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        dir.mkdirs();
        for (String p : photos)
            Files.copy(new File(PHOTOS, p).toPath(), new File(dir, p).toPath());
        return dir;
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.onVisibilityChanged(false);
            engine.onDestroy();
        }
        if (svc != null)
            svc.getRenderer().close();
        EngineTest.reset();
        PhotoThread.timeUnit = 60000L;
        AppConfig.photoSource = 0;
        AppConfig.photoFolder = "";
        AppConfig.photoRandomOrder = 1;
        AppConfig.photoWebSource = 0;
        AppConfig.photoWebKeyword = AppConfig.photoWebUsername = "";
        AppConfig.photoTransition = "1;2;4;8";
        AppConfig.photoTransitionStep = 50;
        AppConfig.photoNextTimeout = 1;
        AppConfig.photoEffect = "";
        AppConfig.photoNextRandom = 0;
        AppConfig.photoTouchErase = 1;
        AppConfig.photoBorder = 0;
        AppConfig.photoFrame = 1;
        AppConfig.photoFrameColor = -16777216;
        AppConfig.photoWebWifi = AppConfig.photoWebBatteryLevel = AppConfig.photoWebBatteryCharging = 0;
        AppConfig.picasaFeedUrl = AppConfig.flickrFeedUrl = null;
    }

    @Test
    public void localFoldersShowOnePhotoThenAnother() throws Exception {
        File a = folder("a", "red.png"), b = folder("b", "green.jpg");
        folder("empty");
        prefs("photo_source", "0");
        prefs("photo_folder", a + "\n" + b);
        prefs("photo_transition", "0");
        start();
        await("red");
        await("green");
        await("red");
    }
}
