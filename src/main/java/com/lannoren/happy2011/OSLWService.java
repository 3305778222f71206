/*
 * Hosts the live wallpaper. onCreate publishes the running service through a static instance,
 * initialises AppConfig, builds one AppConfig renderer with the device screen size and the "OSLW"
 * shared preferences, and starts analytics. onCreateEngine hands the system a ReloadHost and keeps
 * it so that reloadEngine can reach it. shutdown reports usage, closes the renderer and stops
 * analytics. onDestroy calls shutdown and then kills the process.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Process;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;

public class OSLWService extends WallpaperService {
    // UI thread handler
    final Handler handler = new Handler();
    
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        AppConfig.init(this);

        // The renderer, screen size and preferences are set up only when no engine exists yet.
        if (engine == null) {
            // ownskin engine instance
            engine = new AppConfig(this);

            // screensize            
            Display display = ((WindowManager) getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            AppConfig.deviceWidth = width;
            AppConfig.deviceHeight = height;

            // preference
            SharedPreferences prefs = getSharedPreferences("OSLW", MODE_PRIVATE);
            AppConfig.loadPreferences(prefs);
        }

        AppConfig.storeShown = false; 

        AnalyticsTracker.start(this);
        
        TagMatcher.logDebug("OSLWService.onCreate(): created.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        shutdown();

        TagMatcher.logDebug("OSLWService.onDestory(): destroyed and ownskin process exit.");

        // explicitly kill our own process
        Process.killProcess(Process.myPid());
    }

    private static OSLWService instance = null;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ReloadHost wallpaperEngine;
    AppConfig engine;
    boolean suspended;

    static boolean initialized;
    public static void setInitialized(){
        initialized = true;
    }
    
    /**
     * Returns null until onCreate has run; OSLWSettings and OSLWShutdown both check for that.
     */
    public static OSLWService getInstance() {
        return instance;
    }

    public final void shutdown() {
        if (engine != null) {
            // log usage
            if (engine.isLoaded() && !suspended) {
                TagMatcher.startUsageReport(engine.getCurrentLwp(), engine.getUsageSeconds());
            }
            engine.close();
        }

        AnalyticsTracker.stop();
    }

    public final void reloadEngine() {
        // Does nothing before onCreateEngine has created a wallpaper engine.
        if (wallpaperEngine != null) {
            wallpaperEngine.reload();
        }
    }

    public final AppConfig getRenderer() {
        return engine;
    }    

    @Override
    public Engine onCreateEngine() {
        TagMatcher.logDebug("OSLWService.onCreateEngine(): create lwp engine.");
        
        // Each call replaces the stored engine, so reloadEngine always acts on the newest one.
        wallpaperEngine = new ReloadHost(this);
        return wallpaperEngine;
    }        
}
