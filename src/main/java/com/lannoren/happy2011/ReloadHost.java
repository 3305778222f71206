/*
 * Runs the wallpaper as a WallpaperService engine that uses the service's handler, engine and
 * static AppConfig fields. reload starts a LoadThread, which calls load off the UI thread; load
 * closes and rebuilds the engine, stores the status and posts run. run is the frame loop: it
 * draws, then reposts itself every 1000/fps ms while the wallpaper is visible, and it returns
 * early while any load is pending. Visibility changes start or stop the element threads and the
 * accelerometer, and a settings broadcast reloads preferences through OSLWReceiver.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * The live wallpaper engine: loads the LWP off the UI thread, draws it at AppConfig.fps (or the
 * error text of its load status), and passes touches, shakes, scrolling and settings changes on.
 */
final class ReloadHost extends WallpaperService.Engine implements Runnable, SensorEventListener {
    final OSLWService service;
    private SurfaceHolder holder;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OSLWReceiver receiver;
    private SensorManager sensorManager;
    private boolean visible;
    /**
     * Set by the load thread and consumed once by run, which then applies setActive after a
     * successful load.
     */
    private boolean reloaded;
    // status of the last reload, -1 while none is done
    private int status = -1;
    // load threads started and not yet done: no frame is drawn while one closes or loads the engine
    private final AtomicInteger loads = new AtomicInteger();

    ReloadHost(OSLWService s) {
        // Engine is an inner class of WallpaperService, so its constructor needs the enclosing
        // service instance.
        s.super();
        service = s;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        setTouchEventsEnabled(true);
        // every settings screen sends this after a change
        receiver = new OSLWReceiver(this);
        IntentFilter filter = new IntentFilter("com.lannoren.happy2011.OSLWReceiver");
        // On API 33 and up the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33)
            service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            service.registerReceiver(receiver, filter);
        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued frame, so run never draws after the engine is destroyed.
        service.handler.removeCallbacks(this);
        try {
            // Unregistering a receiver that is not registered throws, and that exception is
            // ignored here.
            service.unregisterReceiver(receiver);
        } catch (Exception ex) {
        }
        sensorManager.unregisterListener(this);
    }

    final void reload() {
        // Cancels any queued frame; status -1 keeps run from drawing error text until the new load
        // finishes.
        service.handler.removeCallbacks(this);
        status = -1;
        // The counter is raised before the thread starts, so any run already posted returns early
        // instead of drawing an engine that is being closed.
        loads.incrementAndGet();
        new Thread(new LoadThread(this)).start();
    }

    // on the load thread: rebuilds the engine, then lets the UI thread draw the result
    final void load() {
        AppConfig engine = service.engine;
        engine.close();
        // 0 means the engine loaded; a positive value is an error code that run turns into text
        // through getErrorMessage.
        int st = engine.reload();
        TagMatcher.logDebug("ReloadHost.load(): status=" + st);
        status = st;
        reloaded = true;
        // Lowered before run is posted, so that posted run passes the loads check.
        loads.decrementAndGet();
        service.handler.post(this);
    }

    // draws one frame, or the error text of the last reload
    public final void run() {
        // run is posted from several places (load, visibility and surface changes); clearing the
        // queue first keeps only one frame chain alive.
        service.handler.removeCallbacks(this);
        if (loads.get() > 0)
            return;
        AppConfig engine = service.engine;
        if (reloaded) {
            reloaded = false;
            // The elements and the sensor are started only after a successful load, and with the
            // current visibility.
            if (status == 0)
                setActive(visible);
        }
        if (holder == null)
            return;
        if (engine.isLoaded()) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    engine.draw(canvas);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            if (visible)
                service.handler.postDelayed(this, 1000 / AppConfig.fps);
        } else if (status > 0) {
            // The error text is drawn once and is not reposted.
            TagMatcher.drawMessage(service, paint, holder, engine.getErrorMessage(status));
        }
    }

    // element threads and sensors run only while shown
    private void setActive(boolean v) {
        service.engine.setElementsActive(v);
        // Unregistering first means a repeated call never registers the listener twice; the shake
        // sensor stays on only while shown and when the device has an accelerometer.
        sensorManager.unregisterListener(this);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (v && accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onVisibilityChanged(boolean v) {
        visible = v;
        service.engine.setVisible(v);
        setActive(v);
        service.suspended = !v;
        if (v)
            service.handler.post(this);
        else
            service.handler.removeCallbacks(this);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.onSurfaceChanged(surfaceHolder, format, width, height);
        holder = surfaceHolder;
        // The layout depends on the device size, so a new size, or an engine that is not loaded,
        // forces a full reload; otherwise one redraw is enough.
        boolean changed = width != AppConfig.deviceWidth || height != AppConfig.deviceHeight;
        AppConfig.deviceWidth = width;
        AppConfig.deviceHeight = height;
        if (changed || !service.engine.isLoaded())
            reload();
        else
            service.handler.post(this);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.onSurfaceDestroyed(surfaceHolder);
        service.handler.removeCallbacks(this);
        holder = null;
    }

    // home-screen scrolling, as loadLwp places the layout
    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
        AppConfig.offsetScaleX = xOffset;
        AppConfig.offsetScaleY = yOffset;
        // If the device is wider than the layout, the layout is centred: device 720 and layout 480
        // give offsetX 120. Otherwise it scrolls with the page: layout 960, device 480 and xOffset
        // 0.5 give offsetX -240, over a range of 0 to -480.
        if (AppConfig.deviceWidth >= AppConfig.screenWidth)
            AppConfig.offsetX = (AppConfig.deviceWidth - AppConfig.screenWidth) / 2;
        else
            AppConfig.offsetX = (int) ((double) (((float) (AppConfig.screenWidth - AppConfig.deviceWidth) * xOffset) * -1F));
        if (AppConfig.deviceHeight >= AppConfig.screenHeight)
            AppConfig.offsetY = (AppConfig.deviceHeight - AppConfig.screenHeight) / 2;
        else
            AppConfig.offsetY = (int) ((double) (((float) (AppConfig.screenHeight - AppConfig.deviceHeight) * yOffset) * -1F));
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        AppConfig engine = service.engine;
        if (engine.isLoaded()) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // ACTION_MASK strips the pointer index. Only down and up are forwarded, with
            // coordinates truncated to whole pixels; moves are ignored.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    engine.onTouchDown(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    engine.onTouchRelease(x, y);
                    break;
            }
        }
        super.onTouchEvent(event);
    }

    // a shake is an acceleration of more than twice the gravity
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The threshold is about 19.6 m/s². A device at rest reads about 9.8, so only a strong
        // shake counts, and every reading above the threshold calls onShake again.
        if (Math.sqrt(x * x + y * y + z * z) > 2.0F * SensorManager.GRAVITY_EARTH)
            service.engine.onShake();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
