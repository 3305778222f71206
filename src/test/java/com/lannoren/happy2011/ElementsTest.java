package com.lannoren.happy2011;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

// the element kinds of the bundled Happy 2011 package, run from OSLWService
@RunWith(RobolectricTestRunner.class)
public class ElementsTest {
    OSLWService svc;
    ReloadHost engine;
    AppConfig cfg;
    Sensor orientation;
    /**
     * Filled by Probe, which is an inner class so it can reach this list; each draw() call copies
     * it.
     */
    final List<Object> drawn = new ArrayList<>();

    // records the bitmaps drawn and each rotation with its pivot
    final class Probe extends Canvas {
        /**
         * Only translate changes these, so they hold the sum of all translations in one draw, and
         * each rotate records the pivot reached at that point.
         */
        float tx, ty;
        @Override public void translate(float dx, float dy) { tx += dx; ty += dy; }
        /**
         * Draw calls that are not overridden are left out of the record.
         */
        @Override public void rotate(float d) { drawn.add(String.format(Locale.US, "R%.1f@%.0f,%.0f", d, tx, ty)); }
        @Override public void drawBitmap(Bitmap b, float l, float t, Paint p) { drawn.add(b); }
        @Override public void drawBitmap(Bitmap b, Rect s, Rect d, Paint p) { drawn.add(b); }
    }

    // a content provider answering every query with `count` rows named Anna
    static final class Rows extends ContentProvider {
        /**
         * Not final, so a test can change the row count before notifying a change.
         */
        int count;
        Rows(int count) { this.count = count; }
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection, and always returns count rows.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"display_name"});
            for (int i = 0; i < count; i++)
                c.addRow(new Object[] {"Anna"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // the system binds the service, creates its engine and hands it a 480x800 surface
    void start() {
        // cut photo transitions: Robolectric's legacy canvas keeps a growing record of each bitmap drawn
        RuntimeEnvironment.getApplication().getSharedPreferences("OSLW", 0).edit()
                .putString("photo_transition", "0").commit();
        svc = Robolectric.setupService(OSLWService.class);
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The compass test sends events from this same sensor object, so it must be registered
        // with the shadow sensor manager.
        shadowOf((SensorManager) svc.getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
        engine = (ReloadHost) svc.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        // The size change comes before the load wait and visibility comes after it, so the
        // elements exist when drawing starts.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        cfg = svc.getRenderer();
        awaitLoad(null);
        engine.onVisibilityChanged(true);
    }

    // waits for the load thread to replace the elements
    void awaitLoad(Object old) {
        // Pass the previous elements list to wait for a reload, or null for the first load; the
        // loop waits for a new list that is fully loaded, about 10 s at most.
        for (int i = 0; i < 500 && !(cfg.elements != old && cfg.isLoaded() && !cfg.isLoading()); i++) {
            idle();
            sleep(20);
        }
        assertTrue(cfg.isLoaded());
        idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (engine != null)
            engine.onDestroy();
        if (cfg != null)
            cfg.close();
        AppConfig.templateProps = null;
        AppConfig.standalone = false;
        AppConfig.soundFlags = 1;
        AppConfig.offsetX = AppConfig.offsetY = 0;
        AppConfig.deviceWidth = AppConfig.deviceHeight = 0;
        AppConfig.storeBaseUrl = AppConfig.picasaFeedUrl = AppConfig.flickrFeedUrl = null;
        ShadowContentResolver.reset();
    }

    /**
     * Returns the nth element of the given type, counting from 0, in layout order.
     */
    static BaseLayer element(AppConfig c, Class<?> type, int nth) {
        for (Object o : c.elements)
            if (type.isInstance(o) && nth-- == 0)
                return (BaseLayer) o;
        throw new AssertionError("no " + type.getSimpleName());
    }

    List<Object> draw(BaseLayer e) {
        drawn.clear();
        e.draw(new Probe(), new Paint());
        return new ArrayList<>(drawn);
    }

    List<Object> draw(Class<?> type, int nth) {
        return draw(element(cfg, type, nth));
    }

    Bitmap bmp(String name) {
        return cfg.getImageCache().getDrawable(name).getBitmap();
    }

    Bitmap num(int digit) {
        return bmp("num/" + digit + ".png");
    }

    static String rotation(float degrees, int x, int y) {
        return String.format(Locale.US, "R%.1f@%d,%d", degrees, x, y);
    }

    // digital clock, hour clock, analogue clock and calendar follow the clock; the countdown has expired
    @Test
    public void clocksShowTheCurrentTimeAndDate() {
        start();
        List<Object> digital, expired, hour, analogue, calendar;
        Calendar now, after;
        // Draws again until the second is the same before and after, so all elements were drawn at
        // the same time that is used below.
        do {
            now = Calendar.getInstance();
            digital = draw(ClockComponent.class, 0);
            expired = draw(ClockComponent.class, 1);
            hour = draw(ClockScreenlet.class, 0);
            analogue = draw(AnalogueClockElement.class, 0);
            calendar = draw(CalendarElement.class, 0);
            after = Calendar.getInstance();
        } while (now.get(Calendar.SECOND) != after.get(Calendar.SECOND));
        int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE), s = now.get(Calendar.SECOND);

        // 24-hour digits, zeros shown
        assertEquals(asList(num(h / 10), num(h % 10), num(m / 10), num(m % 10)), digital);
        assertEquals(asList(bmp("happy.png")), expired);
        assertEquals(asList(num(h % 10)), hour);

        // the hands turn about <center x="70" y="70"/> of the clock at (300,420)
        List<Object> want = new ArrayList<>(asList(bmp("dial.png")));
        // Hour, minute and second angles. For 10:30:15: 315 + 0 = 315, 180 + 1.5 = 181.5, and 90.
        for (float a : new float[] {(h % 12) * 30 + m / 2f, m * 6 + s / 10f, s * 6}) {
            // A zero angle draws the hand without a rotate call.
            if (a != 0)
                want.add(rotation(a, 370, 490));
            want.add(bmp("hand.png"));
        }
        assertEquals(want, analogue);

        int day = now.get(Calendar.DAY_OF_MONTH);
        // The month shows only its last digit, the day has no leading zero, and the weekday is
        // Calendar's number, with Sunday as 1.
        want = new ArrayList<>(asList(num((now.get(Calendar.MONTH) + 1) % 10), num(day / 10), num(day % 10),
                num(now.get(Calendar.DAY_OF_WEEK))));
        if (day < 10)
            want.remove(1);
        assertEquals(want, calendar);
    }

    /**
     * Sent sticky, as the system sends it, so receivers registered later still get the last value.
     */
    void battery(int level, int scale, int plugged) {
        svc.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", scale).putExtra("plugged", plugged));
        idle();
    }

    // the level digits (<batterylevel>) and the level images (<battery>)
    List<Object> gauge() {
        List<Object> d = draw(BatteryLevelComponent.class, 0);
        d.addAll(draw(BatteryLevelComponent.class, 1));
        return d;
    }

    // the gauge shows the level's digits and level image, and cycles the images while charging
    @Test
    public void batteryGaugeFollowsBatteryChanged() {
        start();
        battery(57, 100, 0);
        assertEquals(asList(num(5), num(7), bmp("full.png")), gauge());
        // Level is level/scale: 30/200 is 15 %, which shows the low image.
        battery(30, 200, 0);
        assertEquals(asList(num(1), num(5), bmp("low.png")), gauge());
        battery(5, 100, 0);
        assertEquals(asList(num(5), bmp("low.png")), gauge());

        // Plugged in: the level images cycle.
        battery(57, 100, 2);
        assertEquals(asList(num(5), num(7), bmp("full.png")), gauge());
        assertEquals(asList(num(5), num(7), bmp("full.png")), gauge());
        // After more than half a second the next image in the cycle is shown.
        sleep(520);
        assertEquals(asList(num(5), num(7), bmp("low.png")), gauge());
    }

    // the pointer turns against the heading the orientation sensor reports
    @Test
    public void compassTurnsWithTheOrientationSensor() {
        start();
        SensorManager sm = (SensorManager) svc.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 1; i <= 20; i++)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setValues(new float[] {90, 0, 0}).setTimestamp(i * 20000000L).build());
        // A heading of 90 turns the pointer by -90 about (360,640).
        assertEquals(asList(bmp("dial.png"), rotation(-90, 360, 640), bmp("hand.png")), draw(CompassScreenlet.class, 0));
    }

    // a package whose smsbox sets its scroll <speed>, whose compass has a <cover>, whose background is moved
    // and whose actor has no idle event keeps them working: a long SMS scrolls by the speed with the element's
    // own paint, the actor shows only when touched
    @Test
    public void smsBoxSpeedCompassCoverBackgroundPlaceAndActorWithoutIdleLoad() throws Exception {
        start();
        File xml = new File(svc.getDir("ownskin", 0), "tmp/oslw.xml");
        String lwp = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // Each replace edits the extracted oslw.xml as the test name lists, and the broadcast
        // below reloads it.
        lwp = lwp.replace("<align value=\"normal\"/>", "<align value=\"normal\"/><speed value=\"2\"/>")
                .replace("<center x=\"60\" y=\"60\"/>", "<center x=\"60\" y=\"60\"/><cover bmp=\"happy.png\"/>")
                .replace("<background x=\"0\" y=\"0\"", "<background x=\"200\" y=\"300\"")
                .replace("<event action=\"0\"", "<event action=\"2\"");
        Files.write(xml.toPath(), lwp.getBytes(StandardCharsets.UTF_8));
        Object old = cfg.elements;
        svc.sendBroadcast(new Intent("com.lannoren.happy2011.OSLWReceiver"));
        awaitLoad(old);
        assertEquals(asList(bmp("dial.png"), bmp("hand.png"), bmp("happy.png")), draw(CompassScreenlet.class, 0));
        BaseLayer background = element(cfg, GradientLayer.class, 0);
        draw(background);
        // Moved to (200,300), the 960x80 background gives bounds 200..1160 by 300..380.
        assertEquals(new Rect(200, 300, 1160, 380), background.getComponent(0).getDrawable().getBounds());
        BaseLayer actor = element(cfg, EventAnimation.class, 0);
        // With the event changed from action 0, the actor has no idle event and draws nothing
        // until touched.
        assertEquals(asList(), draw(actor));
        actor.onTouch(0, 0);
        assertEquals(asList(bmp("d.png")), draw(actor));

        SmsBoxElement box = (SmsBoxElement) element(cfg, SmsBoxElement.class, 0);
        svc.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("Happy\nnew\nyear\nto\nyou\nall\n2011")}));
        idle();
        // Seven lines are taller than the box, so the text has room to scroll.
        assertTrue(box.layout.getHeight() > 120);
        draw(box);
        draw(box);
        // each frame lays the text out again with the element's own paint, one <speed> step further
        assertEquals(box.paint.getColor(), box.layout.getPaint().getColor());
        assertEquals(-4, (int) ReflectionHelpers.getField(box, "scrollOffset"));
    }

    // an SMS-DELIVER PDU from +15551234567 with a UCS-2 text
    static byte[] pdu(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The user data length is a single byte, so bodies must stay within 127 UTF-16 units.
        byte[] head = {0, 4, 11, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0, 8, 0x11, 0x10, 0x10, 0, 0, 0, 0};
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(head, 0, head.length);
        // Writes the low byte only, which is the length in octets of the UCS-2 text.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    static String text(BaseLayer box) {
        return ((SmsBoxElement) box).layout.getText().toString();
    }

    // an incoming SMS shows the sender's contact name and the text; edit mode shows the sample
    @Test
    public void smsBoxShowsTheIncomingSms() {
        // Must be registered before start so that the sender lookup returns "Anna".
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Rows(1));
        start();
        SmsBoxElement box = (SmsBoxElement) element(cfg, SmsBoxElement.class, 0);
        // Nothing is drawn until an SMS arrives.
        assertEquals(asList(), draw(box));

        svc.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("Happy new year!")}));
        idle();
        assertEquals("+15551234567", box.senderNumber);
        assertEquals("From Anna\nHappy new year!", text(box));
        assertEquals(asList(bmp("dial.png"), ((BitmapDrawable) box.getComponentById(2).getDrawable()).getBitmap()), draw(box));

        // A separate engine in the active, edit state shows the sample text, not a received SMS.
        AppConfig editor = new AppConfig(svc);
        editor.setActive(true);
        assertEquals(0, editor.load("happy2011.lwp"));
        assertEquals(svc.getString(R.string.samplesms), text(element(editor, SmsBoxElement.class, 0)));
        editor.close();
    }

    ShadowSoundPool pool() {
        return shadowOf(cfg.getSoundCache().pool);
    }

    // the notifier shows the unread SMS count and plays its sound when it grows
    @Test
    public void eventNotifierCountsUnreadSms() {
        Rows inbox = new Rows(3);
        ShadowContentResolver.registerProviderInternal("sms", inbox);
        start();
        String sound = svc.getDir("ownskin", 0) + "/tmp/tap.ogg";
        // The inbox count of 3 is drawn as one digit.
        assertEquals(asList(num(3)), draw(NotificationCounter.class, 0));

        // A rise to 12 plays the sound; a drop to 0 plays none and draws no digits.
        inbox.count = 12;
        svc.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        assertTrue(pool().wasPathPlayed(sound));
        assertEquals(asList(num(1), num(2)), draw(NotificationCounter.class, 0));

        pool().clearPlayed();
        inbox.count = 0;
        svc.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        assertFalse(pool().wasPathPlayed(sound));
        assertEquals(asList(), draw(NotificationCounter.class, 0));
    }

    void tap(int x, int y) {
        // The up event comes 50 ms after the down event, so the pair counts as a tap.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // a tap on the controller opens the settings
    @Test
    public void controllerTapOpensSettings() {
        start();
        // A tap away from the controller starts nothing.
        tap(100, 700);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tap(440, 30);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OSLWSettings.class.getName(), started.getComponent().getClassName());
        // Started from a service context, so it needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
