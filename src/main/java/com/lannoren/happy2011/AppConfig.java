/*
 * Holds the live wallpaper's global settings as static fields (preferences, storage paths, screen
 * and layout metrics, template properties) and, per instance, one loaded wallpaper package. The
 * static init must run first, because it fills the directory and file paths that every later step
 * reads; loadPreferences then copies user settings into the static fields, including the default
 * template id that loadLwp looks up. load or reload unpacks a package, parses its XML into an
 * ordered list of BaseLayer elements, restores the saved per-element state, applies offsets and
 * any own-background override, and starts the animation and photo threads. While the instance is
 * active (edit mode), the selection methods read and change the element at selectedIndex, and
 * saveState writes them back to a properties file keyed by element index; close stops the threads
 * and frees the caches.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The static fields are shared by every instance and are set by init, loadPreferences and loadLwp.
 * The instance fields describe the package this object loaded and its editing selection.
 */
public final class AppConfig {

    /**
     * Default frame rate, replaced by the "fps" preference when that parses as an integer.
     */
    public static int fps = 10;
    /**
     * Bit mask set by loadPreferences: bit value 1 turns on touch sounds and bit value 4 turns on
     * shake sounds.
     */
    public static int soundFlags = 1;
    public static int landscapeMode = 0;
    public static int step = 10;
    /**
     * 1 pins the background element's custom position to 0,0 after loading and makes drawWallpaper
     * add offsetX/offsetY; 0 gives it -1,-1 instead.
     */
    public static int lockBackground = 0;
    /**
     * 1 replaces the background bitmap with ownBackgroundImg. ownBackgroundFitMode is passed to
     * TagMatcher.computeFitRect to choose the source and destination rectangles.
     */
    public static int ownBackground = 0;
    public static String ownBackgroundImg = "";
    public static int ownBackgroundFitMode = 1;
    public static int shortcutMode = 1;
    /**
     * Layout size after loadLwp has scaled the XML's screen size. Saved and restored positions are
     * parsed against these values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set at the end of loadLwp: half the slack when the device is larger than the layout, or a
     * negative pan when the layout is larger.
     */
    public static int offsetX;
    public static int offsetY;
    public static int reservedR;
    public static int reservedS;
    /**
     * Physical screen size. loadLwp fits the layout to it, and draw skips elements whose bounds
     * lie outside it.
     */
    public static int deviceWidth;
    public static int deviceHeight;
    /**
     * Loaded from the template.ini asset only in standalone mode. loadLwp reads its "default" and
     * "<default>.id" keys, and getTotal reads "total".
     */
    public static Properties templateProps = null;
    /**
     * When 1, and no own image is used, loadLwp fills the background with ownBackgroundColor.
     */
    public static int ownBackgroundColorOn = 0;
    public static int ownBackgroundColor = Color.BLACK;
    /**
     * Photo settings, filled by loadPreferences. On/off values are kept as 0 or 1 ints.
     */
    public static int photoSource = 0;
    public static String photoFolder = "";
    public static int photoRandomOrder = 1;
    public static int photoWebSource = 0;
    public static String photoWebKeyword = "";
    public static String photoWebUsername = "";
    public static String photoTransition = "1;2;4;8";
    public static int photoTransitionStep = 50;
    public static int photoNextTimeout = 1;
    public static String photoEffect = "";
    public static int photoNextRandom = 0;
    public static int photoTouchErase = 1;
    public static int photoBorder = 0;
    public static int photoFrame = 1;
    public static int photoFrameColor = Color.BLACK;
    public static int photoWebWifi = 0;
    public static int photoWebBatteryLevel = 0;
    public static int photoWebBatteryCharging = 0;
    /**
     * Share of the overflow that offsetX/offsetY pan by when the layout is wider or taller than
     * the device. Example: layout 1066 wide, device 480, scale 0.5 gives offsetX = -(586 * 0.5) =
     * -293.
     */
    public static float offsetScaleX;
    public static float offsetScaleY;
    /**
     * While false, loadLwp asks the OSLWPubStore instance, if one exists, to run a RefreshRunnable
     * on its UI thread.
     */
    public static boolean storeShown;
    /**
     * True when the APK carries a template.ini asset. It decides where baseDir lives and how
     * loadLwp finds and unpacks the package.
     */
    public static boolean standalone;

    /**
     * Root for every path built in init: the app's private "ownskin" directory in standalone mode,
     * otherwise "ownskin" on external storage.
     */
    private static String baseDir = null;
    private static String tmpDir = null;
    public static String lwpDir = null;
    public static String modDir = null;
    public static String cacheDir = null;
    public static String lwpInternalDir = null;
    public static String defaultFile = null;
    public static String listFile = null;
    public static String bidFile = null;
    static String userFile = null;
    /**
     * Name of the layout XML that loadLwp opens inside the unpack directory.
     */
    private static String lwpXmlName = null;
    public static String reshackFile = null;
    public static String ownBgImageDir = null;
    // outside hosts: a string resource, overridden by the same key in the "OSLW" preferences
    public static String storeBaseUrl = null;
    public static String picasaFeedUrl = null;
    public static String flickrFeedUrl = null;
    // screen size the online store lists wallpapers for (OSLWTabs.resolutionIndex)
    public static int resolutionWidth;
    public static int resolutionHeight;

    /**
     * Context used for assets, resources and string lookups, including the "supportinteractive"
     * flag.
     */
    private Context context;
    /**
     * The image, sound and font caches are rebuilt by each successful loadLwp over the unpack
     * directory, and close releases the image and sound caches.
     */
    private BitmapCache imageCache;
    private SoundPlayer soundCache;
    private TypefaceCache fontCache;
    /**
     * Set only after the XML has parsed; startAnimation does nothing while it is false.
     */
    private boolean loaded;
    /**
     * Edit mode. The selection getters and setters act only while this is true, and draw adds
     * status boxes.
     */
    private boolean active;
    /**
     * Set while load or reload runs and cleared in their finally blocks; isLoading exposes it.
     */
    private boolean busy;
    /**
     * Index into elements of the element being edited, or -1 for none.
     */
    private int selectedIndex;
    /**
     * Number of photo layers parsed. Above 0 it starts the photo thread; at 0 loadLwp closes the
     * photo source.
     */
    private int photoCount;
    private boolean hasActor;
    private boolean visible;
    /**
     * elapsedRealtime at which usage counting began for currentLwp.
     */
    private long usageStartMillis;
    /**
     * Id of the loaded package. It is also the file name of its saved state under modDir.
     */
    private String currentLwp;
    /**
     * BaseLayer elements in XML order, which is paint order. Index 0 is the background that
     * drawWallpaper and the own-background code use, and each index also forms the "sl.<i>." key
     * prefix in the saved state.
     */
    Vector elements;
    /**
     * Wall-clock time of the last accepted shake, used by onShake's 3-second debounce.
     */
    private long lastShakeMillis;
    private Paint paint = new Paint();
    /**
     * The runnables are created once and reused: startAnimation and onShake wrap them in new
     * Thread objects as needed.
     */
    private Runnable shakeRunnable = new RefreshThread(this);
    Thread photoThread = null;
    private Runnable photoRunnable = new PhotoThread(this);
    /**
     * Set by startAnimation and cleared by stopAnimation; the threads are not stopped here.
     */
    boolean animating;
    Thread animationThread = null;
    private Runnable animationRunnable = new AnimationThread(this);
    ImageSource photoSourceInstance;

    /**
     * Creates an empty engine: nothing is loaded, it is not in edit mode, and nothing is selected.
     */
    public AppConfig(Context context) {
        this.context = context;
        loaded = false;
        active = false;
        visible = true;
        hasActor = false;
        selectedIndex = -1;
    }

    /**
     * Reads the properties file modDir/currentLwp and applies its "sl.<i>.*" keys to the element
     * at the same index, so it must run after elements is built and currentLwp is set. Each
     * attribute has its own try block, so a missing key (getProperty returns null and the parse
     * throws) or a malformed one leaves only that attribute as the XML set it.
     */
    private void restoreElementState() {
        String prefsPath = (new StringBuilder(String.valueOf(modDir))).append("/").append(currentLwp).toString();
        // If this check fails, nothing is restored and every element keeps its values from the
        // XML.
        if (TagMatcher.existsOrCreateDir(prefsPath, false)) {
            try {
                Properties prefs = TagMatcher.loadPropertiesFile(prefsPath);
                // The null check is in the loop condition, so restoring with no parsed elements
                // does nothing.
                for (int i = 0; elements != null && i < elements.size(); i++) {
                    BaseLayer element = (BaseLayer) elements.get(i);
                    try {
                        element.setMaxAlpha(Integer.parseInt(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".alpha").toString())));
                    } catch (Exception exception) {
                    }
                    try {
                        element.setFadeSpeed(Integer.parseInt(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".alphad").toString())));
                    } catch (Exception exception1) {
                    }
                    try {
                        element.resize(Float.parseFloat(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".scale").toString())));
                    } catch (Exception exception2) {
                    }
                    try {
                        // Base x/y may be stored as "25.0%" or as plain pixels. parseDimension
                        // resolves them against the scaled layout size, matching the two formats
                        // saveState writes.
                        element.setBasePosition(TagMatcher.parseDimension(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".x").toString()), screenWidth), TagMatcher.parseDimension(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".y").toString()), screenHeight));
                    } catch (Exception exception3) {
                    }
                    try {
                        element.setCustomPosition(TagMatcher.parseDimension(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".px").toString()), screenWidth), TagMatcher.parseDimension(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".py").toString()), screenHeight));
                    } catch (Exception exception4) {
                    }
                    try {
                        element.setSpeedX(Integer.parseInt(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".sx").toString())));
                    } catch (Exception exception5) {
                    }
                    try {
                        element.setSpeedY(Integer.parseInt(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".sy").toString())));
                    } catch (Exception exception6) {
                    }
                    try {
                        element.setSpinRate(Integer.parseInt(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".r").toString())));
                    } catch (Exception exception7) {
                    }
                    try {
                        element.setRotation(Integer.parseInt(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".a").toString())));
                    } catch (Exception exception8) {
                    }
                    try {
                        // Only the exact value "1" hides the element. A missing key throws on
                        // equals, is caught, and leaves the hidden state unchanged.
                        element.setHidden(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".d").toString()).equals("1"));
                    } catch (Exception exception9) {
                    }
                    try {
                        element.setTint(Integer.parseInt(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".cf").toString())));
                    } catch (Exception exception10) {
                    }
                    try {
                        // This lookup has a default, so a missing ".sc" key sets an empty shortcut
                        // instead of keeping the element's own shortcut.
                        element.setShortcut(prefs.getProperty((new StringBuilder("sl.")).append(i).append(".sc").toString(), ""));
                    } catch (Exception exception11) {
                    }
                }

            } catch (Exception exception12) {
            }
        }
    }

    /**
     * Returns 0 without a template. With one, a missing or non-numeric "total" makes parseInt
     * throw to the caller.
     */
    public static int getTotal() {
        if (templateProps == null)
            return 0;
        else
            return Integer.parseInt(templateProps.getProperty("total"));
    }

    /**
     * Determines standalone mode from the presence of the template.ini asset, builds every path
     * from baseDir, and loads the template once per process. It then reads the three host URLs and
     * sets paidVersion from the package name's suffix. Any failure after the asset check prints
     * the stack trace and returns early, leaving the later fields as they were.
     */
    public static void init(Context context) {
        InputStream tmplStream;
        tmplStream = null;
        try {
            AssetManager assets = context.getAssets();
            tmplStream = null;
            try {
                // assets.open throws when the asset is absent; that exception is the only signal
                // for non-standalone mode.
                tmplStream = assets.open("template.ini");
                standalone = true;
            } catch (Exception exception) {
                standalone = false;
            }
            TagMatcher.logDebug((new StringBuilder("OSLWEngine.initOSLW(): standalone=")).append(standalone).toString());
            baseDir = standalone ? context.getDir("ownskin", Context.MODE_PRIVATE).getAbsolutePath() : (new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsoluteFile()))).append("/ownskin").toString();
            tmpDir = (new StringBuilder(String.valueOf(baseDir))).append("/tmp").toString();
            lwpDir = (new StringBuilder(String.valueOf(baseDir))).append("/lwp").toString();
            modDir = (new StringBuilder(String.valueOf(baseDir))).append("/mod").toString();
            cacheDir = (new StringBuilder(String.valueOf(baseDir))).append("/cac").toString();
            // Unlike the other paths, this one always uses the private app directory, even when
            // baseDir is on external storage.
            lwpInternalDir = (new StringBuilder(String.valueOf(context.getDir("ownskin", Context.MODE_PRIVATE).getAbsolutePath()))).append("/lwp").toString();
            defaultFile = (new StringBuilder(String.valueOf(baseDir))).append("/oslw.default").toString();
            listFile = (new StringBuilder(String.valueOf(baseDir))).append("/oslw.list").toString();
            bidFile = (new StringBuilder(String.valueOf(baseDir))).append("/oslw.bid").toString();
            userFile = (new StringBuilder(String.valueOf(baseDir))).append("/oslw.user").toString();
            lwpXmlName = "oslw.xml";
            reshackFile = (new StringBuilder(String.valueOf(baseDir))).append("/reshack.ini").toString();
            ownBgImageDir = (new StringBuilder(String.valueOf(baseDir))).append("/ownbgimg").toString();
            // Directories are created up front only in standalone mode; otherwise load creates
            // them through existsOrCreateDir(..., true).
            if (standalone) {
                (new File(tmpDir)).mkdirs();
                (new File(lwpDir)).mkdirs();
                (new File(modDir)).mkdirs();
                (new File(cacheDir)).mkdirs();
            }
            // templateProps is static, so a later init in the same process keeps the first
            // template and does not rewrite defaultFile.
            if (standalone && templateProps == null) {
                templateProps = new Properties();
                templateProps.load(tmplStream);
                TagMatcher.logDebug("OSLWEngine.initOSLW(): template loaded");
                // The placeholder makes defaultFile exist, which load requires; otherwise load
                // returns 1001. loadLwp overwrites it with the real package id after a successful
                // unpack.
                TagMatcher.writeTextFile(defaultFile, "NOTDEFINE");
            }
            SharedPreferences hosts = context.getSharedPreferences("OSLW", Context.MODE_PRIVATE);
            storeBaseUrl = hosts.getString("store_base_url", context.getString(R.string.store_base_url));
            picasaFeedUrl = hosts.getString("picasa_feed_url", context.getString(R.string.picasa_feed_url));
            flickrFeedUrl = hosts.getString("flickr_feed_url", context.getString(R.string.flickr_feed_url));
            // Package names ending in "_pm" or "_donate" count as paid.
            paidVersion = (context.getPackageName().endsWith("_pm") || context.getPackageName().endsWith("_donate"));
        } catch (Exception exception1) {
            exception1.printStackTrace();
            try {
                ((FileOutputStream) (null)).close();
            } catch (Exception exception) {
            }
            // Closes the template stream on the error path. When no stream was opened, the null
            // close throws and the empty catch absorbs it.
            try {
                tmplStream.close();
            } catch (Exception exception2) {
            }

            return;
        }
        // In non-standalone mode tmplStream is null, so this close throws and is ignored.
        try {
            tmplStream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Copies shared preferences into the static fields. Each read uses the current field as its
     * default, so absent keys keep earlier values, and each sits in its own try block, so a wrong
     * stored type or an unparsable number leaves that field unchanged. Numeric settings are stored
     * as strings and parsed here.
     */
    public static void loadPreferences(SharedPreferences sp) {
        try {
            fps = Integer.parseInt(sp.getString("fps", String.valueOf(fps)));
        } catch (Exception exception) {
        }
        try {
            step = Integer.parseInt(sp.getString("step", String.valueOf(step)));
        } catch (Exception exception1) {
        }

        try {
            // sound_touch defaults to true and sets or clears bit 1; sound_shake below handles bit
            // 4. Example: flags 1 with sound_shake on become 1 | 4 = 5.
            if (sp.getBoolean("sound_touch", true))
                soundFlags |= 1;
            else
                soundFlags &= 0xfe;
        } catch (Exception exception2) {
        }

        try {
            if (sp.getBoolean("sound_shake", false))
                soundFlags |= 4;
            else
                soundFlags &= 0xfb;
        } catch (Exception exception3) {
        }

        try {
            landscapeMode = Integer.parseInt(sp.getString("landscape_mode", String.valueOf(landscapeMode)));
        } catch (Exception exception4) {
        }

        try {
            lockBackground = sp.getBoolean("lock_background", lockBackground == 1) ? 1 : 0;
        } catch (Exception exception5) {
        }

        try {
            ownBackground = sp.getBoolean("own_background", ownBackground == 1) ? 1 : 0;
        } catch (Exception exception6) {
        }

        try {
            // Unlike the other string reads, the default here is "", so a missing key clears any
            // earlier image path.
            ownBackgroundImg = sp.getString("own_background_img", "");
        } catch (Exception exception7) {
        }

        try {
            ownBackgroundFitMode = Integer.parseInt(sp.getString("own_background_fitmode", String.valueOf(ownBackgroundFitMode)));
        } catch (Exception exception8) {
        }

        try {
            shortcutMode = Integer.parseInt(sp.getString("shortcut_mode", String.valueOf(shortcutMode)));
        } catch (Exception exception9) {
        }

        try {
            photoSource = Integer.parseInt(sp.getString("photo_source", String.valueOf(photoSource)));
        } catch (Exception exception10) {
        }

        try {
            photoFolder = sp.getString("photo_folder", photoFolder);
        } catch (Exception exception11) {
        }

        try {
            photoWebSource = Integer.parseInt(sp.getString("photo_websource", String.valueOf(photoWebSource)));
        } catch (Exception exception12) {
        }

        try {
            photoWebKeyword = sp.getString("photo_web_keyword", photoWebKeyword);
        } catch (Exception exception13) {
        }

        try {
            photoWebUsername = sp.getString("photo_web_username", photoWebUsername);
        } catch (Exception exception14) {
        }

        try {
            photoTransition = sp.getString("photo_transition", photoTransition);
        } catch (Exception exception15) {
        }

        try {
            photoTransitionStep = Integer.parseInt(sp.getString("photo_transition_step", String.valueOf(photoTransitionStep)));
        } catch (Exception exception16) {
        }

        try {
            photoNextTimeout = Integer.parseInt(sp.getString("photo_next_timeout", String.valueOf(photoNextTimeout)));
        } catch (Exception exception17) {
        }

        try {
            photoEffect = sp.getString("photo_effect", photoEffect);
        } catch (Exception exception18) {
        }

        try {
            photoRandomOrder = sp.getBoolean("photo_next_random_order", photoRandomOrder == 1) ? 1 : 0;
        } catch (Exception exception19) {
        }

        try {
            photoNextRandom = sp.getBoolean("photo_next_random", photoNextRandom == 1) ? 1 : 0;
        } catch (Exception exception20) {
        }

        try {
            photoTouchErase = sp.getBoolean("photo_touch_erase", photoTouchErase == 1) ? 1 : 0;
        } catch (Exception exception21) {
        }

        try {
            // A non-empty value overrides the template's "default" entry, which loadLwp uses to
            // pick the bundled package. When templateProps is null, setProperty throws and the
            // exception is caught.
            String templateId = sp.getString("template", "");
            TagMatcher.logDebug((new StringBuilder("service template def: ")).append(templateId).toString());
            if (templateId.length() > 0)
                templateProps.setProperty("default", templateId);
        } catch (Exception exception22) {
        }

        try {
            ownBackgroundColorOn = sp.getBoolean("own_background_color", ownBackgroundColorOn == 1) ? 1 : 0;
        } catch (Exception exception23) {
        }

        try {
            // Colors are stored as decimal strings of the ARGB int.
            ownBackgroundColor = Integer.parseInt(sp.getString("own_background_color_val", String.valueOf(ownBackgroundColor)));
        } catch (Exception exception24) {
        }

        // This read is an int preference and has no try block, so a value of another type under
        // this key makes getInt throw out of loadPreferences and skips every key after it.
        photoBorder = sp.getInt("photo_border", photoBorder);

        try {
            photoFrame = sp.getBoolean("photo_frame", photoFrame == 1) ? 1 : 0;
        } catch (Exception exception25) {
        }

        try {
            photoFrameColor = Integer.parseInt(sp.getString("photo_frame_color", String.valueOf(photoFrameColor)));
        } catch (Exception exception26) {
        }

        try {
            photoWebWifi = sp.getBoolean("photo_web_wifi", photoWebWifi == 1) ? 1 : 0;
        } catch (Exception exception27) {
        }

        try {
            photoWebBatteryLevel = sp.getBoolean("photo_web_battery_level", photoWebBatteryLevel == 1) ? 1 : 0;
        } catch (Exception exception28) {
        }

        try {
            photoWebBatteryCharging = sp.getBoolean("photo_web_battery_charging", photoWebBatteryCharging == 1) ? 1 : 0;
        } catch (Exception exception29) {
        }

        TagMatcher.logDebug((new StringBuilder("photo_folder: ")).append(photoFolder).toString());
        TagMatcher.logDebug((new StringBuilder("photo_transition: ")).append(photoTransition).toString());
        TagMatcher.logDebug((new StringBuilder("photo_transition_step: ")).append(photoTransitionStep).toString());
        TagMatcher.logDebug((new StringBuilder("photo_next_timeout: ")).append(photoNextTimeout).toString());
        TagMatcher.logDebug((new StringBuilder("photo_next_random: ")).append(photoNextRandom).toString());
        TagMatcher.logDebug((new StringBuilder("photo_touch_erase: ")).append(photoTouchErase).toString());
        return;
    }

    public static Properties getTemplateProperties() {
        return templateProps;
    }

    /**
     * Unpacks the package if needed, then builds the caches, parses the XML into elements,
     * restores saved state, positions the layout and background, and starts the threads. It
     * updates loadProgress from 0 through 30, 70, 80, 90, 95 and 99 on the way. It returns 0 on
     * success, 1004 when parsing fails, or the nonzero install status after deleting the unpack
     * directory.
     */
    private int loadLwp(String lwpId) {
        loadStarted = false;
        loadProgress = 0;
        int errStatus = 0;
        TagMatcher.logDebug("OSLWEngine.loadLWP(): start loading lwp");
        if (!storeShown) {
            OSLWPubStore pb = OSLWPubStore.getInstance();
            if (pb != null)
                pb.runOnUiThread(new RefreshRunnable(pb));
        }
        loadProgress = 30;
        // In standalone mode the package is always unpacked into the shared tmp directory.
        String unpackDir = tmpDir;
        String lwpPath = (new StringBuilder(String.valueOf(lwpDir))).append("/").append(lwpId).toString();
        String tid = lwpId;
        if (standalone) {
            String packageId;
            // The first line of the version file records which build last unpacked into tmpDir.
            String versionFile = (new StringBuilder(String.valueOf(unpackDir))).append("/version").toString();
            String currentVersion = TagMatcher.readFirstLine(versionFile);
            if (templateProps == null) {
                packageId = null;
            } else {
                packageId = templateProps.getProperty("default");
                // Two-step lookup: "default" gives a template key, and "<key>.id" gives the asset
                // name of the package. Example: default=t1 and t1.id=p.zip open the asset "p.zip".
                packageId = templateProps.getProperty((new StringBuilder(String.valueOf(packageId))).append(".id").toString());
            }
            TagMatcher.logDebug((new StringBuilder("OSLWEngine.loadLWP(): installed ver: ")).append(currentVersion).append(", apk ver: ").append("2.4.0").append(", def: ").append(packageId).append(", t: ").append(templateProps.getProperty("total")).toString());
            // the bundled package is unpacked again when the version or the default template changed
            if ("2.4.0".equals(currentVersion) && lwpId.equals(packageId))
                tid = lwpId;
            else {
                // Empties tmpDir before unpacking so that files from a previously unpacked package
                // do not remain.
                TagMatcher.deleteDirectory(new File(unpackDir), false);
                AssetManager assets = context.getAssets();
                InputStream lwpStream = null;
                try {
                    // A missing asset leaves lwpStream null, which is passed to installPackage
                    // unchanged.
                    lwpStream = assets.open(packageId);
                } catch (Exception exception2) {
                    lwpStream = null;
                }
                errStatus = TagMatcher.installPackage(lwpStream, unpackDir);
                TagMatcher.logDebug((new StringBuilder("OSLWEngine.loadLWP(): unpacking lwp to=")).append(unpackDir).append(", status=").append(errStatus).toString());
                // Only after a successful unpack are the version stamp and defaultFile updated and
                // the id switched to the bundled package. On failure the old version stamp stays,
                // so the next load tries again.
                if (errStatus == 0) {
                    TagMatcher.writeTextFile(versionFile, "2.4.0");
                    lwpPath = (new StringBuilder(String.valueOf(lwpDir))).append("/").append(packageId).toString();
                    tid = packageId;
                    TagMatcher.writeTextFile(defaultFile, packageId);
                }
            }
        } else {
            String fname = (new File(lwpPath)).getName();
            // Each non-standalone package gets its own folder under lwpInternalDir, named after
            // the package file. It is reused without unpacking when it already holds files.
            unpackDir = (new StringBuilder(String.valueOf(lwpInternalDir))).append("/").append(fname).toString();
            File internalDir = new File(unpackDir);
            if (!internalDir.exists() || internalDir.list().length <= 0) {
                internalDir.mkdirs();
                errStatus = TagMatcher.installFromFile(lwpPath, unpackDir);
                tid = lwpId;
                TagMatcher.logDebug((new StringBuilder("OSLWEngine.loadLWP(): unpacking lwp to=")).append(unpackDir).append(", status=").append(errStatus).toString());
            } else {
                tid = lwpId;
            }
        }
        loadProgress = 70;
        if (errStatus == 0) {
            // All caches read from the unpack directory chosen above.
            imageCache = new BitmapCache(context, unpackDir);
            soundCache = new SoundPlayer(context, unpackDir);
            fontCache = new TypefaceCache(unpackDir);
            // The photo source is opened before the layout is known and is closed near the end of
            // this method if no photo layer is parsed.
            photoSourceInstance = new ImageSource(context, photoFolder, false, photoSource);
            loadProgress = 80;

            File xmldir = new File(unpackDir);
            File files[] = xmldir.listFiles();
            // Pre-scans the unpacked files: image files are skipped, sound files are loaded only
            // when the supportinteractive string is "1", and .ttf fonts are loaded into fontCache.
            // Load failures are only logged.
            for (int i = 0; i < files.length; i++) {
                String fname = files[i].getAbsolutePath().toLowerCase();
                if (fname.endsWith(".gif") || fname.endsWith(".png") || fname.endsWith(".jpg"))
                    continue;
                if ("1".equals(context.getString(com.lannoren.happy2011.R.string.supportinteractive)) && (fname.endsWith(".mp3") || fname.endsWith(".wav") || fname.endsWith(".ogg") || fname.endsWith(".mid"))) {
                    if (soundCache.loadSound(files[i].getName()) == null)
                        TagMatcher.logDebug((new StringBuilder("OSLWEngine.loadLWP(): unable to load sound: ")).append(fname).toString());
                } else if (fname.endsWith(".ttf") && fontCache.getTypeface(files[i].getName()) == null)
                    TagMatcher.logDebug((new StringBuilder("OSLWEngine.loadLWP(): unable to load font: ")).append(fname).toString());
            }

            loadProgress = 90;
            photoCount = 0;
            hasActor = false;
            FileReader xmlReader = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xmlReader = new FileReader((new StringBuilder(String.valueOf(unpackDir))).append("/").append(lwpXmlName).toString());
                xpp.setInput(xmlReader);
                // Walks every parser event and acts only on start tags. Tag names are compared
                // case-insensitively, and tags that match no branch are ignored.
                for (; xpp.getEventType() != XmlPullParser.END_DOCUMENT; xpp.next())
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        String tag = xpp.getName();
                        // The screen tag creates the element list, so it must come before any
                        // layer tag. A layer tag before it finds elements null; the resulting
                        // exception is caught and the method returns 1004.
                        if ("screen".equalsIgnoreCase(tag)) {
                            elements = new Vector();
                            // The w and h attributes are parsed relative to the device size.
                            screenWidth = TagMatcher.parseDimension(xpp.getAttributeValue(null, "w"), deviceWidth);
                            screenHeight = TagMatcher.parseDimension(xpp.getAttributeValue(null, "h"), deviceHeight);
                            scale = 1.0F;
                            // fit the declared screen into the device, then grow it until it covers the longer side
                            if (screenWidth != deviceWidth || screenHeight != deviceHeight) {
                                float scaleX;
                                float scaleY;
                                int deviceLen;
                                if (deviceWidth < deviceHeight) {
                                    scaleX = (float) (2 * deviceWidth) / (float) screenWidth;
                                    scaleY = (float) deviceHeight / (float) screenHeight;
                                    deviceLen = deviceHeight;
                                } else {
                                    scaleX = (float) deviceWidth / (float) screenWidth;
                                    scaleY = (float) deviceHeight / (float) screenHeight;
                                    deviceLen = deviceWidth;
                                }
                                scale = scaleX < scaleY ? scaleX : scaleY;
                                screenWidth = (int) ((float) screenWidth * scale);
                                screenHeight = (int) ((float) screenHeight * scale);
                                if (screenWidth < deviceLen) {
                                    float grow = (float) deviceLen / (float) screenWidth;
                                    scale *= grow;
                                    screenWidth = (int) ((float) screenWidth * grow);
                                    screenHeight = (int) ((float) screenHeight * grow);
                                } else if (screenHeight < deviceLen) {
                                    float grow = (float) deviceLen / (float) screenHeight;
                                    scale *= grow;
                                    screenWidth = (int) ((float) screenWidth * grow);
                                    screenHeight = (int) ((float) screenHeight * grow);
                                }
                            }
                            TagMatcher.logDebug((new StringBuilder("scale: ")).append(scale).append(", width: ").append(screenWidth).append(", height: ").append(screenHeight).toString());
                        } else if ("background".equalsIgnoreCase(tag)) {
                            // Each layer's init receives elements.size(), the index the layer will
                            // take if added, which is also its saved-state key index. A layer
                            // whose init returns false is dropped, and later layers shift down.
                            GradientLayer bk = new GradientLayer(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("wallpaper".equalsIgnoreCase(tag)) {
                            FrameAnimation bk = new FrameAnimation(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("animator".equalsIgnoreCase(tag)) {
                            FrameAnimation bk = new FrameAnimation(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("text".equalsIgnoreCase(tag)) {
                            FrameAnimation bk = new FrameAnimation(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("analogueclock".equalsIgnoreCase(tag)) {
                            AnalogueClockElement bk1 = new AnalogueClockElement(tag);
                            if (bk1.init(this, xpp, elements.size()))
                                elements.add(bk1);
                        } else if ("digitalclock".equalsIgnoreCase(tag)) {
                            ClockComponent bk = new ClockComponent(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("hourclock".equalsIgnoreCase(tag)) {
                            ClockScreenlet bk = new ClockScreenlet(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("calendar".equalsIgnoreCase(tag)) {
                            CalendarElement bk1 = new CalendarElement(tag);
                            if (bk1.init(this, xpp, elements.size()))
                                elements.add(bk1);
                        } else if ("batterylevel".equalsIgnoreCase(tag)) {
                            BatteryLevelComponent bk = new BatteryLevelComponent(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("battery".equalsIgnoreCase(tag)) {
                            BatteryLevelComponent bk = new BatteryLevelComponent(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("compass".equalsIgnoreCase(tag)) {
                            CompassScreenlet bk = new CompassScreenlet(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("smsbox".equalsIgnoreCase(tag)) {
                            SmsBoxElement bk1 = new SmsBoxElement(tag);
                            if (bk1.init(this, xpp, elements.size()))
                                elements.add(bk1);
                        } else if ("actor".equalsIgnoreCase(tag)) {
                            EventAnimation bk = new EventAnimation(tag);
                            if (bk.init(this, xpp, elements.size())) {
                                elements.add(bk);
                                // Each actor that initialises overwrites hasActor, so the last one
                                // decides its value.
                                hasActor = bk.hasTouchEvent();
                            }
                        } else if ("photo".equalsIgnoreCase(tag)) {
                            PhotoTransition bk2 = new PhotoTransition(tag);
                            if (bk2.init(this, xpp, elements.size())) {
                                elements.add(bk2);
                                photoCount++;
                            }
                        } else if ("eventnotifier".equalsIgnoreCase(tag)) {
                            NotificationCounter bk = new NotificationCounter(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        } else if ("controller".equalsIgnoreCase(tag)) {
                            SettingsComponent bk = new SettingsComponent(tag);
                            if (bk.init(this, xpp, elements.size()))
                                elements.add(bk);
                        }
                    }

            } catch (Exception e) {
                // Any parse or init exception removes the unpack directory and returns 1004, which
                // getErrorMessage reports with the errlwpxml string.
                TagMatcher.logDebug((new StringBuilder("OSLWEngine.loadLWP() <")).append(lwpPath).append("> exception: ").append(e.toString()).toString());
                TagMatcher.deleteDirectory(new File(unpackDir), !standalone);
                return 1004;
            } finally {
                // When the FileReader could not be created, xmlReader is null; the close throws
                // and the empty catch absorbs it.
                try {
                    xmlReader.close();
                } catch (Exception exception4) {
                }
            }
            loadProgress = 95;
            imageCache.loadAll();
            loaded = true;
            // The usage timer restarts only when a different id is loaded; reloading the same
            // package keeps counting.
            if (!(tid.equals(currentLwp))) {
                usageStartMillis = SystemClock.elapsedRealtime();
                TagMatcher.logDebug("OSLWEngine.loadLWP(): update usage");
            }
            currentLwp = tid;
            loadProgress = 99;
            // Runs after currentLwp is assigned, because the saved-state path is built from it.
            restoreElementState();
            // Example: a device 800 high with a layout 720 high gives offsetY = 40. A layout 1066
            // wide on a device 480 wide gives offsetX = -(586 * offsetScaleX).
            if (deviceWidth >= screenWidth)
                offsetX = (deviceWidth - screenWidth) / 2;
            else
                offsetX = (int) ((double) (((float) (screenWidth - deviceWidth) * offsetScaleX) * -1F));
            if (deviceHeight >= screenHeight)
                offsetY = (deviceHeight - screenHeight) / 2;
            else
                offsetY = (int) ((double) (((float) (screenHeight - deviceHeight) * offsetScaleY) * -1F));
            if (elements != null && elements.size() > 0) {
                if (lockBackground == 1) {
                    ((BaseLayer) elements.get(0)).setCustomPosition(0, 0);
                } else {
                    ((BaseLayer) elements.get(0)).setCustomPosition(-1, -1);
                }
                // The own image applies only when it is enabled and set and element 0 is a
                // "wallpaper" tag. It is drawn into a bitmap the size of the layout, using the
                // rectangles from computeFitRect: indices 0–3 are the source and 4–7 the
                // destination. It then replaces component 0's drawable, is cached as
                // "ext.own_background_img", and the replaced bitmap is recycled.
                if (ownBackground == 1 && !"".equals(ownBackgroundImg) && "wallpaper".equalsIgnoreCase(((BaseLayer) elements.get(0)).getName())) {
                    try {
                        LayerItem fa = ((BaseLayer) elements.get(0)).getComponentById(0);
                        Bitmap template = ((BitmapDrawable) fa.getDrawable()).getBitmap();
                        int screenW = screenWidth;
                        int screenH = screenHeight;
                        Bitmap ownbgimg = TagMatcher.loadScaledBitmap(ownBackgroundImg, screenW, screenH, false);
                        Bitmap bgimg = Bitmap.createBitmap(screenW, screenH, template.getConfig());
                        Canvas canvas = new Canvas(bgimg);
                        TagMatcher.logDebug((new StringBuilder("user wp(")).append(ownBackgroundImg).append("): ").append(ownbgimg.getWidth()).append("x").append(ownbgimg.getHeight()).toString());
                        TagMatcher.logDebug((new StringBuilder("original wp: ")).append(screenW).append("x").append(screenH).toString());
                        int rect[] = TagMatcher.computeFitRect(ownBackgroundFitMode, ownbgimg.getWidth(), ownbgimg.getHeight(), screenW, screenH);
                        int srcLeft = rect[0];
                        int srcTop = rect[1];
                        int srcRight = rect[2];
                        int srcBottom = rect[3];
                        int dstLeft = rect[4];
                        int dstTop = rect[5];
                        int dstRight = rect[6];
                        int dstBottom = rect[7];
                        TagMatcher.logDebug((new StringBuilder("src=")).append(srcLeft).append(",").append(srcTop).append(",").append(srcRight).append(",").append(srcBottom).toString());
                        TagMatcher.logDebug((new StringBuilder("dst=")).append(dstLeft).append(",").append(dstTop).append(",").append(dstRight).append(",").append(dstBottom).toString());
                        canvas.drawBitmap(ownbgimg, new Rect(srcLeft, srcTop, srcRight, srcBottom), new Rect(dstLeft, dstTop, dstRight, dstBottom), null);
                        BitmapDrawable bd = new BitmapDrawable(context.getResources(), bgimg);
                        fa.setDrawable(bd);
                        imageCache.putDrawable("ext.own_background_img", bd);
                        ownbgimg.recycle();
                        template.recycle();
                    } catch (OutOfMemoryError oome) {
                        TagMatcher.logDebug((new StringBuilder("use own img out of mem exp: ")).append(oome.toString()).toString());
                    } catch (Exception e) {
                        TagMatcher.logDebug((new StringBuilder("use own img exp: ")).append(e.toString()).toString());
                    }
                } else if (ownBackgroundColorOn == 1) {
                    try {
                        LayerItem fa = ((BaseLayer) elements.get(0)).getComponentById(0);
                        Bitmap template = ((BitmapDrawable) fa.getDrawable()).getBitmap();
                        Bitmap bgimg = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bgimg);
                        canvas.drawColor(ownBackgroundColor);
                        BitmapDrawable bd = new BitmapDrawable(context.getResources(), bgimg);
                        fa.setDrawable(bd);
                        imageCache.putDrawable("ext.own_background_img", bd);
                        template.recycle();
                        TagMatcher.logDebug((new StringBuilder("set solid background color: ")).append(ownBackgroundColor).toString());
                    } catch (OutOfMemoryError oome) {
                        TagMatcher.logDebug((new StringBuilder("use own color out of mem exp: ")).append(oome.toString()).toString());
                    } catch (Exception e) {
                        TagMatcher.logDebug((new StringBuilder("use own color exp: ")).append(e.toString()).toString());
                    }
                }
            }
            // Bounce points are computed after every position, offset and background change above,
            // so they reflect the final layout.
            for (Iterator it = elements.iterator(); it.hasNext(); ((BaseLayer) it.next()).computeBouncePoints())
                ;
            // In edit mode the threads are not started here.
            if (!active)
                startAnimation();
            TagMatcher.logDebug("OSLWEngine.loadLWP(): load done!");
            if (photoCount <= 0 && photoSourceInstance != null) {
                photoSourceInstance.close();
                photoSourceInstance = null;
            }
            return 0;
        }
        // Reached when unpacking failed: the install status is returned after the unpack directory
        // is removed.
        TagMatcher.deleteDirectory(new File(unpackDir), !standalone);
        return errStatus;
    }

    public static boolean isDefaultFileMissing() {
        return !TagMatcher.existsOrCreateDir(defaultFile, false);
    }

    /**
     * Returns the first line of defaultFile, which reload uses as the package id.
     */
    public static String readDefaultFile() {
        return TagMatcher.readFirstLine(defaultFile);
    }

    /**
     * Like the other getSelected* methods, returns a neutral value when not in edit mode or
     * nothing is selected. "Locked" here means the element has a custom position.
     */
    public final boolean isSelectedLocked() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).hasCustomPosition() : false;
    }

    public final int getSelectedSpeedX() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).getSpeed().x : 0;
    }

    public final int getSelectedSpeedY() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).getSpeed().y : 0;
    }

    public final int getSelectedSpinRate() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).getSpinRate() : 0;
    }

    /**
     * Writes every element's state to modDir/currentLwp under the "sl.<i>." keys that
     * restoreElementState reads. It returns false and deletes the file when writing fails,
     * including when the stream could not be opened.
     */
    public final boolean saveState() {
        String prefsPath = (new StringBuilder(String.valueOf(modDir))).append("/").append(currentLwp).toString();
        Properties prefs = new Properties();
        for (int i = 0; elements != null && i < elements.size(); i++) {
            BaseLayer element = (BaseLayer) elements.get(i);
            // Each photo layer is grown by twice photoBorder in both directions before its size
            // and bounds are read.
            if ("photo".equals(element.getName()))
                element.resizeBy(2 * photoBorder, 2 * photoBorder);
            int alpha = element.getMaxAlpha();
            int alphaDelta = element.getFadeSpeed();
            float scale = element.getScale();
            android.graphics.Rect bounds = element.getBounds();
            Point relPos = element.getCustomPosition();
            Point speed = element.getSpeed();
            int rotation = element.getRotation();
            int spin = element.getSpinRate();
            int colorFilter = element.getTint();
            String shortcut = element.getShortcut();
            String hidden;
            if (element.isHidden())
                hidden = "1";
            else
                hidden = "0";
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".alpha").toString(), String.valueOf(alpha));
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".scale").toString(), String.valueOf(scale));
            // positions are stored as percentages when the layout matches the device size
            if (screenWidth == deviceWidth && screenHeight == deviceHeight) {
                // Example: bounds.left 120 on a 480-wide layout is stored as "25.0%". The custom
                // position is then written as -1,-1.
                prefs.setProperty((new StringBuilder("sl.")).append(i).append(".x").toString(), (new StringBuilder(String.valueOf(String.valueOf(100F * (float) bounds.left / (float) screenWidth)))).append("%").toString());
                prefs.setProperty((new StringBuilder("sl.")).append(i).append(".y").toString(), (new StringBuilder(String.valueOf(String.valueOf(100F * (float) bounds.top / (float) screenHeight)))).append("%").toString());
                prefs.setProperty((new StringBuilder("sl.")).append(i).append(".px").toString(), String.valueOf(-1));
                prefs.setProperty((new StringBuilder("sl.")).append(i).append(".py").toString(), String.valueOf(-1));
            } else {
                // When the layout was rescaled, absolute pixels and the custom position are stored
                // instead.
                prefs.setProperty((new StringBuilder("sl.")).append(i).append(".x").toString(), String.valueOf(bounds.left));
                prefs.setProperty((new StringBuilder("sl.")).append(i).append(".y").toString(), String.valueOf(bounds.top));
                prefs.setProperty((new StringBuilder("sl.")).append(i).append(".px").toString(), String.valueOf(relPos.x));
                prefs.setProperty((new StringBuilder("sl.")).append(i).append(".py").toString(), String.valueOf(relPos.y));
            }
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".sx").toString(), String.valueOf(speed.x));
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".sy").toString(), String.valueOf(speed.y));
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".a").toString(), String.valueOf(rotation));
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".r").toString(), String.valueOf(spin));
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".alphad").toString(), String.valueOf(alphaDelta));
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".d").toString(), hidden);
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".cf").toString(), String.valueOf(colorFilter));
            prefs.setProperty((new StringBuilder("sl.")).append(i).append(".sc").toString(), shortcut != null ? shortcut : "");
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(prefsPath);
            prefs.store(out, "");
            out.close();
            return true;
        } catch (Exception exception) {
            try {
                out.close();
            } catch (Exception exception1) {
            }
            (new File(prefsPath)).delete();
        }
        return false;
    }

    public final String getCurrentLwp() {
        return currentLwp;
    }

    /**
     * Whole seconds since the last reset. Example: 90500 ms elapsed gives 90.
     */
    public final long getUsageSeconds() {
        return (SystemClock.elapsedRealtime() - usageStartMillis) / 1000L;
    }

    public final void resetUsageTimer() {
        usageStartMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Has no effect before a successful load. A Thread cannot be restarted, so a thread that is
     * not alive and no longer NEW is replaced with a fresh one on the same runnable before start.
     * The photo thread is started only when the layout has photo layers.
     */
    public final void startAnimation() {
        if (loaded) {
            animating = true;
            if (animationThread == null)
                animationThread = new Thread(animationRunnable);
            if (!animationThread.isAlive()) {
                if (animationThread.getState() != java.lang.Thread.State.NEW)
                    animationThread = new Thread(animationRunnable);
                animationThread.start();
            }
            if (photoCount > 0) {
                if (photoThread == null)
                    photoThread = new Thread(photoRunnable);
                if (!photoThread.isAlive()) {
                    if (photoThread.getState() != java.lang.Thread.State.NEW)
                        photoThread = new Thread(photoRunnable);
                    photoThread.start();
                }
            }
            TagMatcher.logDebug((new StringBuilder("startAnimation: ")).append(animating).toString());
        }
    }

    /**
     * Only clears the flag and does not wait for the threads; close joins the photo thread itself.
     */
    public final void stopAnimation() {
        if (animating) {
            animating = false;
            TagMatcher.logDebug((new StringBuilder("stopAnimation called: ")).append(animating).toString());
        }
    }

    public final int getSoundLoadCount() {
        return soundCache == null ? 0 : soundCache.getLoadedCount();
    }

    public final int getPhotoCount() {
        return photoCount;
    }

    /**
     * Checks that the lwp, tmp and mod directories exist or can be created (1000 otherwise) and
     * that defaultFile exists (1001 otherwise), then loads the given id. It returns 1007 while
     * busy, a code getErrorMessage reports with the generic message, and busy is cleared in
     * finally even when loading throws.
     */
    public final synchronized int load(String lwpId) {
        if (busy)
            return 1007;
        int status = 1000;
        try {
            busy = true;
            loaded = false;
            if (!TagMatcher.existsOrCreateDir(lwpDir, true) || !TagMatcher.existsOrCreateDir(tmpDir, true) || !TagMatcher.existsOrCreateDir(modDir, true))
                status = 1000;
            else if (!TagMatcher.existsOrCreateDir(defaultFile, false))
                status = 1001;
            else
                status = loadLwp(lwpId);
        } finally {
            busy = false;
        }
        return status;
    }

    /**
     * The selection setters do nothing outside edit mode or without a selection.
     */
    public final void setSelectedScale(float factor) {
        if (active && selectedIndex >= 0 && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).resize(factor);
    }

    public final void setSelectedAlpha(int amount) {
        if (active && selectedIndex >= 0 && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).setMaxAlpha(amount);
    }

    public final void moveSelected(int deltaX, int deltaY) {
        if (active && selectedIndex >= 0 && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).moveBy(deltaX, deltaY);
    }

    /**
     * Paints elements in list order, so later ones appear on top, and skips any whose bounds miss
     * the device rectangle. In edit mode each element gets a status box, chosen in this order:
     * custom position (ERROR), filtered (OK), hidden (WAITING), otherwise style -1 for every
     * element except the background.
     */
    public final void draw(Canvas canvas) {
        if (elements != null)
            for (int i = 0; i < elements.size(); i++) {
                BaseLayer element = (BaseLayer) elements.get(i);
                boolean selected = false;
                if (selectedIndex == i)
                    selected = true;
                android.graphics.Rect bounds = element.getBounds();
                if (bounds.intersect(0, 0, deviceWidth, deviceHeight)) {
                    if (!element.isHidden() && element.enabled)
                        element.draw(canvas, paint);
                    if (active) {
                        if (element.hasCustomPosition())
                            TagMatcher.drawStatusBox(context, canvas, paint, bounds, TagMatcher.STATUS_ERROR, selected);
                        else if (element.isFiltered())
                            TagMatcher.drawStatusBox(context, canvas, paint, bounds, TagMatcher.STATUS_OK, selected);
                        else if (((BaseLayer) elements.get(i)).isHidden())
                            TagMatcher.drawStatusBox(context, canvas, paint, bounds, TagMatcher.STATUS_WAITING, selected);
                        else if (i > 0)
                            TagMatcher.drawStatusBox(context, canvas, paint, bounds, -1, selected);
                    }
                }
            }
    }

    /**
     * Draws only the background's first component, stretched to the layout size and shifted by
     * -left,-top (plus the offsets when the background is locked). It is rotated by -rotation
     * about the canvas centre, and canvas state is saved and restored around the draw.
     */
    public final void drawWallpaper(Canvas canvas, int left, int top, int rotation, Paint paint, Matrix matrix) {
        if (loaded && elements != null) {
            if (lockBackground == 1) {
                left += offsetX;
                top += offsetY;
            }
            LayerItem fa = ((BaseLayer) elements.get(0)).getComponent(0);
            Bitmap bitmap = ((BitmapDrawable) fa.getDrawable()).getBitmap();
            canvas.save();
            matrix.reset();
            matrix.postScale((float) screenWidth / (float) bitmap.getWidth(), (float) screenHeight / (float) bitmap.getHeight());
            matrix.postTranslate(-left, -top);
            if (rotation != 0)
                matrix.postRotate(-rotation, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawBitmap(bitmap, matrix, paint);
            canvas.restore();
        }
    }

    /**
     * Unlike the selection setters, this works outside edit mode and ignores indexes out of range.
     */
    public final void setElementShortcut(String shortcut, int index) {
        if (elements != null && index < elements.size() && index >= 0)
            ((BaseLayer) elements.get(index)).setShortcut(shortcut);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Searches from the topmost element down, so the element painted last wins. When nothing is
     * hit, the previous selection is kept and returned.
     */
    public final int selectElementAt(int touchedX, int touchedY) {
        if (active && elements != null) {
            // the background at index 0 is never selected
            for (int i = elements.size() - 1; i > 0; i--)
                if (((BaseLayer) elements.get(i)).getBounds().contains(touchedX, touchedY)) {
                    selectedIndex = i;
                    break;
                }

        } else {
            return -1;
        }
        return selectedIndex;
    }

    /**
     * Speed changes are ignored while the selected element is locked; setSelectedSpeedY does the
     * same.
     */
    public final void setSelectedSpeedX(int speedX) {
        if (active && selectedIndex >= 0 && !isSelectedLocked() && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).setSpeedX(speedX);
    }

    public final void setSelectedShortcut(String shortcut) {
        if (active && selectedIndex >= 0 && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).setShortcut(shortcut);
    }

    public final void setVisible(boolean v) {
        visible = v;
    }

    /**
     * Same checks and codes as load, but the id comes from defaultFile; an unreadable file gives
     * 1000.
     */
    public final synchronized int reload() {
        if (busy)
            return 1007;
        int status = 1000;
        try {
            busy = true;
            loaded = false;
            if (!TagMatcher.existsOrCreateDir(lwpDir, true) || !TagMatcher.existsOrCreateDir(tmpDir, true) || !TagMatcher.existsOrCreateDir(modDir, true))
                status = 1000;
            else if (!TagMatcher.existsOrCreateDir(defaultFile, false))
                status = 1001;
            else {
                String lwpID = readDefaultFile();
                if (lwpID == null)
                    status = 1000;
                else
                    status = loadLwp(lwpID);
            }
        } finally {
            busy = false;
        }
        return status;
    }

    public final void setSelectedSpeedY(int speedY) {
        if (active && selectedIndex >= 0 && !isSelectedLocked() && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).setSpeedY(speedY);
    }

    /**
     * Notifies only visible, enabled elements, then starts or stops the threads to match.
     */
    public final void setElementsActive(boolean running) {
        for (int i = 0; elements != null && i < elements.size(); i++) {
            BaseLayer element = (BaseLayer) elements.get(i);
            if (!element.isHidden() && element.enabled)
                element.onActiveChanged(running);
        }

        if (running)
            startAnimation();
        else
            stopAnimation();
    }

    /**
     * Works only when the supportinteractive string is "1". Elements are tried from topmost down,
     * and the first visible, enabled element under the point whose onTouch returns true consumes
     * the event.
     */
    public final boolean onTouchDown(int x, int y) {
        if (!("1".equals(context.getString(com.lannoren.happy2011.R.string.supportinteractive))))
            return false;
        if (elements != null) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                BaseLayer element = (BaseLayer) elements.get(i);
                if (!element.isHidden() && element.enabled && element.getBounds().contains(x, y) && element.onTouch(x, y))
                    return true;
            }

        }
        return false;
    }

    /**
     * Order matters: the flag is cleared and the photo thread joined before the caches it uses are
     * freed. Elements receive onStop last, and the list itself is kept.
     */
    public final synchronized void close() {
        TagMatcher.logDebug("OSLEEngine.close(): closing engine");
        stopAnimation();
        loaded = false;
        // the photo thread draws the photo buffers and the background until it has ended
        try {
            if (photoThread != null)
                photoThread.join();
        } catch (InterruptedException ex) {
        }
        if (imageCache != null) {
            imageCache.clear();
            imageCache = null;
        }
        if (soundCache != null) {
            soundCache.release();
            soundCache = null;
        }
        if (photoSourceInstance != null) {
            photoSourceInstance.close();
            photoSourceInstance = null;
        }
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++)
                ((BaseLayer) elements.get(i)).onStop();

        }
        return;
    }

    /**
     * Unlocking resets the position. Locking first syncs the current position and then zeroes both
     * speeds.
     */
    public final void setSelectedLocked(boolean locked) {
        if (active && selectedIndex >= 0 && elements != null) {
            if (!locked) {
                ((BaseLayer) elements.get(selectedIndex)).resetPosition();
            } else {
                ((BaseLayer) elements.get(selectedIndex)).syncPosition();
                ((BaseLayer) elements.get(selectedIndex)).setSpeedX(0);
                ((BaseLayer) elements.get(selectedIndex)).setSpeedY(0);
            }
        }
    }

    public final void setSelectedColorFilter(int newColor) {
        if (active && selectedIndex >= 0 && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).setTint(newColor);
    }

    /**
     * Same hit order and conditions as onTouchDown, but dispatches to onPress.
     */
    public final boolean onTouchRelease(int x, int y) {
        if (!("1".equals(context.getString(com.lannoren.happy2011.R.string.supportinteractive))))
            return false;
        if (elements != null) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                BaseLayer element = (BaseLayer) elements.get(i);
                if (!element.isHidden() && element.enabled && element.getBounds().contains(x, y) && element.onPress(x, y))
                    return true;
            }

        }
        return false;
    }

    public final void setSelectedHidden(boolean hidden) {
        if (active && selectedIndex >= 0 && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).setHidden(hidden);
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void setSelectedRotation(int rotation) {
        if (active && selectedIndex >= 0 && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).setRotation(rotation);
    }

    public final boolean isLoading() {
        return busy;
    }

    public final void setSelectedFadeSpeed(int fade) {
        if (active && selectedIndex >= 0 && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).setFadeSpeed(fade);
    }

    public final void setSelectedSpinRate(int spinRate) {
        if (active && selectedIndex >= 0 && elements != null)
            ((BaseLayer) elements.get(selectedIndex)).setSpinRate(spinRate);
    }

    public final BitmapCache getImageCache() {
        return imageCache;
    }

    /**
     * Codes without a case, such as 1007 for busy, keep the generic message.
     */
    public final String getErrorMessage(int code) {
        String msg;
        msg = context.getString(com.lannoren.happy2011.R.string.errgeneric);
        switch (code) {
            case 0:
                msg = context.getString(com.lannoren.happy2011.R.string.errnone);
                break;

            case 1000:
                msg = context.getString(com.lannoren.happy2011.R.string.errio);
                break;

            case 1001:
                msg = context.getString(com.lannoren.happy2011.R.string.errnodefault);
                break;

            case 1002:
                msg = context.getString(com.lannoren.happy2011.R.string.errlwpfile);
                break;

            case 1004:
                msg = context.getString(com.lannoren.happy2011.R.string.errlwpxml);
                break;

            case 1003:
                msg = context.getString(com.lannoren.happy2011.R.string.errbmp);
                break;
        }
        return msg;
    }

    public final TypefaceCache getFontCache() {
        return fontCache;
    }

    public final SoundPlayer getSoundCache() {
        return soundCache;
    }

    public final ImageSource getPhotoSource() {
        return photoSourceInstance;
    }

    public final Context getContext() {
        return context;
    }

    public final boolean isActive() {
        return active;
    }

    public final int getSelectedIndex() {
        return !active ? -1 : selectedIndex;
    }

    public final void clearSelection() {
        if (active)
            selectedIndex = -1;
    }

    /**
     * Ignores shakes within 3000 ms of the last accepted one by wall-clock time. Example: shakes
     * at t and t+2 s start one refresh thread. The refresh runs on its own minimum-priority
     * thread.
     */
    public final void onShake() {
        if ("1".equals(context.getString(com.lannoren.happy2011.R.string.supportinteractive)))
            if (System.currentTimeMillis() - lastShakeMillis >= 3000L) {
                TagMatcher.logDebug("OSLWEngine.onShake(): shake detected");
                Thread thread = new Thread(shakeRunnable);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
                lastShakeMillis = System.currentTimeMillis();
            }
    }

    /**
     * Returns -1 when more than half the element lies left of the screen, 1 when more than half
     * lies right of it, else 0. Example: width 100 with left -60 < -50 gives -1.
     */
    public final int getSelectedScreenSide() {
        int side = 0;
        if (active && selectedIndex >= 0 && elements != null) {
            android.graphics.Rect bounds = ((BaseLayer) elements.get(selectedIndex)).getBounds();
            int halfWidth = (bounds.right - bounds.left) / 2;
            if (bounds.left < 0 - halfWidth)
                side = -1;
            else if (bounds.right > halfWidth + deviceWidth)
                side = 1;
        }
        return side;
    }

    /**
     * Resets every element, the background included.
     */
    public final void resetElements() {
        if (active && elements != null) {
            BaseLayer element;
            for (Iterator it = elements.iterator(); it.hasNext(); element.resetPosition())
                element = (BaseLayer) it.next();

        }
    }

    // drops the saved element state and closes; the next load brings back the LWP's own layout
    public final void reset() {
        (new File((new StringBuilder(String.valueOf(modDir))).append("/").append(currentLwp).toString())).delete();
        close();
    }

    /**
     * Defaults without a selection: scale 1.0 here, alpha and fade speed 255 below.
     */
    public final float getSelectedScale() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).getScale() : 1.0F;
    }

    public final String getSelectedShortcut() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).getShortcut() : "";
    }

    public final int getSelectedColorFilter() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).getTint() : 0;
    }

    public final int getSelectedAlpha() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).getMaxAlpha() : 255;
    }

    public final int getSelectedRotation() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).getRotation() : 0;
    }

    public final int getSelectedFadeSpeed() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).getFadeSpeed() : 255;
    }

    public final boolean isSelectedHidden() {
        return active && selectedIndex >= 0 && elements != null ? ((BaseLayer) elements.get(selectedIndex)).isHidden() : false;
    }

    /**
     * Layout scale factor computed in loadLwp from the screen tag; 1.0 when the layout matches the
     * device.
     */
    public static float scale;
    /**
     * Load milestone percentage that loadLwp updates as it advances.
     */
    public static int loadProgress;
    public static boolean loadStarted;
    /**
     * Set by init from the package name's suffix.
     */
    public static boolean paidVersion = false;
}
