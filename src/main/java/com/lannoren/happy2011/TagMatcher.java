/*
 * Holds static helpers used across the app: parsing, file and properties I/O, package installation
 * from zip, bitmap sampling and fitting, drawing of overlays and messages, dialogs, system queries
 * and HTTP. Nothing is instantiated; the only shared state is one Random. Background work such as
 * usage reports and cache cleanup is started on plain threads through the nested UrlTask and
 * CacheCleanupTask. Paths such as the list, user and cache files come from static AppConfig
 * fields.
 */
package com.lannoren.happy2011;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.PhoneLookup;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Static helpers shared by the engine, the editor, the settings and the store.
 */
public class TagMatcher {

    // element states shown by drawStatusBox in edit mode
    public static final int STATUS_OK = 1;
    public static final int STATUS_WAITING = 2;
    public static final int STATUS_ERROR = 3;

    /**
     * A single generator shared by every caller of nextRandom, such as PhotoThread's random pick.
     */
    private static final Random random = new Random();

    private TagMatcher() {
    }

    public static void logDebug(String s) {
        Log.d("OSLW2.4.0", s);
    }

    // "NN" in pixels or "NN.N%" of total; throws on a null or bad value
    public static int parseDimension(String v, int total) {
        // For example, "50%" with a total of 480 gives 240, and "12.7" gives 12, because the cast
        // truncates.
        String s = v.trim();
        if (s.endsWith("%"))
            return (int) (total * Float.parseFloat(s.substring(0, s.length() - 1)) / 100);
        return (int) Float.parseFloat(s);
    }

    public static int indexOfIgnoreCase(String s, String[] a) {
        // Returns the first entry equal to s ignoring case. A null s matches nothing, but the
        // entries themselves must not be null.
        for (int i = 0; i < a.length; i++)
            if (a[i].equalsIgnoreCase(s))
                return i;
        return -1;
    }

    public static int nextRandom(int n) {
        // Returns a value in 0..n-1, or 0 for n ≤ 0, so an empty list still gets a usable index.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    // ---------------------------------------------------------------- files

    public static boolean existsOrCreateDir(String path, boolean create) {
        File f = new File(path);
        if (f.exists())
            return true;
        // With create true, the result is true only if mkdirs made the directory and all its
        // parents.
        return create && f.mkdirs();
    }

    // an empty Properties when the file is missing
    public static Properties loadPropertiesFile(String path) {
        Properties props = new Properties();
        try {
            // A missing or unreadable file is logged and leaves the returned Properties empty
            // rather than null.
            FileInputStream in = new FileInputStream(path);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            logDebug("TagMatcher.loadPropertiesFile(): " + e);
        }
        return props;
    }

    private static boolean storePropertiesFile(String path, Properties props) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                // Rewrites the whole file with a timestamp header and no comment, so any key not
                // in props is lost.
                props.store(out, null);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            logDebug("TagMatcher.storePropertiesFile(): " + e);
            return false;
        }
    }

    public static String readFirstLine(String path) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                // Returns null both for an empty file and when the file cannot be opened.
                return in.readLine();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeTextFile(String path, String text) {
        try {
            // false overwrites the file instead of appending.
            FileWriter out = new FileWriter(path, false);
            try {
                out.write(text);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logDebug("TagMatcher.writeTextFile(): " + e);
        }
    }

    public static void deleteDirectory(File dir, boolean deleteSelf) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and then only the
        // deleteSelf step runs.
        if (files != null)
            for (File f : files) {
                if (f.isDirectory())
                    deleteDirectory(f, true);
                else
                    f.delete();
            }
        // With deleteSelf false the root itself is kept, as CacheCleanupTask does for the cache
        // directory.
        if (deleteSelf)
            dir.delete();
    }

    public static boolean copyFile(String from, String to) {
        try {
            InputStream in = new FileInputStream(from);
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            logDebug("TagMatcher.copyFile(): " + e);
            return false;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop; the streams are not closed here.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    // unzips a lwp package into destDir: 0 = ok, 1002 = missing or bad package
    public static int installPackage(InputStream zip, String destDir) {
        if (zip == null)
            return 1002;
        int count = 0;
        try {
            ZipInputStream in = new ZipInputStream(zip);
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Each name is wrapped in slashes after backslashes become slashes, so a ".."
                    // segment is caught anywhere: "../a" becomes "/../a/". Such a name rejects the
                    // whole package, and the finally block still closes the stream.
                    if (("/" + name.replace('\\', '/') + "/").contains("/../"))
                        return 1002;
                    File f = new File(destDir, name);
                    // Directory entries are counted too, so only an archive with no entries at all
                    // returns 1002 at the end.
                    count++;
                    if (entry.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    // destDir is the parent of every entry, so getParentFile is never null here.
                    f.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(f);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            logDebug("TagMatcher.installPackage(): " + e);
            return 1002;
        }
        return count > 0 ? 0 : 1002;
    }

    public static int installFromFile(String zipPath, String destDir) {
        try {
            // A missing zip file fails in FileInputStream and maps to the same 1002 code.
            return installPackage(new FileInputStream(zipPath), destDir);
        } catch (Exception e) {
            return 1002;
        }
    }

    public static boolean isExternalStorageAvailable(boolean writable) {
        String state = Environment.getExternalStorageState();
        // Writing needs MEDIA_MOUNTED; a read-only mount is accepted only when writable is false.
        return Environment.MEDIA_MOUNTED.equals(state)
                || (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    // no lwp registered in the list file
    public static boolean isConfigEmpty() {
        return loadPropertiesFile(AppConfig.listFile).isEmpty();
    }

    // gives a lwp of the list file the title typed by the user
    public static boolean saveLwpAs(String listFile, String lwpId, String title) {
        Properties props = loadPropertiesFile(listFile);
        // Reads, updates and rewrites the whole list file; other entries are kept.
        props.setProperty(lwpId, title);
        return storePropertiesFile(listFile, props);
    }

    public static void saveUserInfo(Context context, String user, String password) {
        Properties props = new Properties();
        props.setProperty("username", user);
        props.setProperty("password", password);
        // Replaces the user file with just these two keys; a failed store is only logged.
        storePropertiesFile(AppConfig.userFile, props);
    }

    public static Properties loadUserInfo(String path) {
        // Unlike loadPropertiesFile, this returns null when the file is absent, so callers can
        // tell "no saved user" from "empty file".
        return new File(path).exists() ? loadPropertiesFile(path) : null;
    }

    public static void startCacheCleanup() {
        new Thread(new CacheCleanupTask(AppConfig.cacheDir)).start();
    }

    // ---------------------------------------------------------------- bitmaps

    // largest power of 2 that keeps the image at least w x h
    public static int calcSampleSize(String path, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // For example, a 2000×1500 image with w 400 and h 300 doubles to 2 (1000×750) and then to
        // 4 (500×375); 8 would give 250 < 400, so 4 is returned. With w or h ≤ 0 it stays 1.
        int scale = 1;
        if (w > 0 && h > 0)
            while (opts.outWidth / (scale * 2) >= w && opts.outHeight / (scale * 2) >= h)
                scale *= 2;
        return scale;
    }

    public static Bitmap loadScaledBitmap(String path, int w, int h, boolean exact) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (w > 0 && h > 0)
            opts.inSampleSize = calcSampleSize(path, w, h);
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        // Sampling only shrinks by powers of 2, so exact mode rescales to the precise size. The
        // sampled bitmap is recycled only when createScaledBitmap returned a new one.
        if (bmp != null && exact && w > 0 && h > 0 && (bmp.getWidth() != w || bmp.getHeight() != h)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
            if (scaled != bmp)
                bmp.recycle();
            bmp = scaled;
        }
        return bmp;
    }

    // {srcL,srcT,srcR,srcB, dstL,dstT,dstR,dstB}: 0 = stretch, 1 = centre-crop fill, 2 = fit inside
    public static int[] computeFitRect(int mode, int srcW, int srcH, int dstW, int dstH) {
        int[] r = {0, 0, srcW, srcH, 0, 0, dstW, dstH};
        if (mode == 1) {
            // The aspect ratios are compared by cross-multiplying in long, so large sizes neither
            // overflow nor lose precision through division.
            if ((long) srcW * dstH > (long) srcH * dstW) {
                // Crop, for example: source 800×400 into destination 400×400 gives w = 400, so
                // columns 200..600 of the source fill the whole destination.
                int w = (int) ((long) srcH * dstW / dstH);
                r[0] = (srcW - w) / 2;
                r[2] = r[0] + w;
            } else {
                int h = (int) ((long) srcW * dstH / dstW);
                r[1] = (srcH - h) / 2;
                r[3] = r[1] + h;
            }
        } else if (mode == 2) {
            if ((long) srcW * dstH > (long) srcH * dstW) {
                // Fit, for example: source 800×400 into 400×400 gives h = 200, so the image fills
                // destination rows 100..300 with bands above and below.
                int h = (int) ((long) srcH * dstW / srcW);
                r[5] = (dstH - h) / 2;
                r[7] = r[5] + h;
            } else {
                int w = (int) ((long) srcW * dstH / srcH);
                r[4] = (dstW - w) / 2;
                r[6] = r[4] + w;
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- drawing

    // outline of an element in edit mode, coloured by its state
    public static void drawStatusBox(Context context, Canvas canvas, Paint paint, Rect bounds, int status, boolean selected) {
        // The caller's colour, style and stroke width are saved and restored, so the shared paint
        // is unchanged afterwards.
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float width = paint.getStrokeWidth();
        switch (status) {
            case STATUS_OK:
                paint.setColor(Color.GREEN);
                break;
            case STATUS_WAITING:
                paint.setColor(Color.YELLOW);
                break;
            case STATUS_ERROR:
                paint.setColor(Color.RED);
                break;
            default:
                paint.setColor(Color.WHITE);
        }
        paint.setStyle(Paint.Style.STROKE);
        // The selected element gets a 4 px outline, the others 1 px.
        paint.setStrokeWidth(selected ? 4 : 1);
        canvas.drawRect(bounds, paint);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(width);
    }

    // four dots at the bottom centre, the one of the current frame (0..3) lit
    public static void drawLoadingIndicator(Context context, Canvas canvas, Paint paint, int frame) {
        int color = paint.getColor();
        // The radius is 4 dp. Centres are 6r apart, so the four dots span 18r, and starting at
        // centre − 9r centres them; a frame outside 0..3 leaves every dot grey.
        float r = 4 * context.getResources().getDisplayMetrics().density;
        float x = canvas.getWidth() / 2f - 9 * r;
        float y = canvas.getHeight() - 4 * r;
        for (int i = 0; i < 4; i++) {
            paint.setColor(i == frame ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * 6 * r, y, r, paint);
        }
        paint.setColor(color);
    }

    // a centred message on a black surface
    public static void drawMessage(Context context, Paint paint, SurfaceHolder holder, String msg) {
        Canvas canvas = holder.lockCanvas();
        // Nothing is drawn while the surface has no canvas, for example before it is created.
        if (canvas == null)
            return;
        try {
            int color = paint.getColor();
            Paint.Align align = paint.getTextAlign();
            canvas.drawColor(Color.BLACK);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(msg, canvas.getWidth() / 2f, canvas.getHeight() / 2f, paint);
            paint.setColor(color);
            paint.setTextAlign(align);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    // ---------------------------------------------------------------- dialogs

    public static void showAlert(Context context, String title, int icon, String msg) {
        new AlertDialog.Builder(context).setTitle(title).setIcon(icon).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showAlert(Context context, String title, String msg) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showIoError(Context context) {
        showAlert(context, context.getString(R.string.warning), R.drawable.warning, context.getString(R.string.errio));
    }

    // makes the lwp the current one and hands over to ImportTask
    public static void startImport(Activity activity, String lwpId) {
        // The id is written to the default file before the import thread starts, so this lwp is
        // the current one from then on.
        writeTextFile(AppConfig.defaultFile, lwpId);
        // An indeterminate progress dialog, handed to ImportTask together with the activity.
        ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(R.string.app_name),
                activity.getString(R.string.loadlwp), true);
        new Thread(new ImportTask(lwpId, activity, dialog)).start();
    }

    // ---------------------------------------------------------------- system

    public static String lookupContactName(Context context, String phone) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = context.getContentResolver().query(uri, new String[] {PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null)
            return null;
        try {
            // Returns the first matching contact's display name, or null when the lookup finds
            // nothing.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static boolean hasActivityFor(Context context, String action) {
        // True when at least one activity handles a bare intent with this action.
        return !context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static List<ResolveInfo> getLauncherApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        // Sorted by display label, so the lists shown in the editor and the select screen are
        // alphabetical.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        return apps;
    }

    public static void logMemoryInfo(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        Runtime rt = Runtime.getRuntime();
        logDebug("memory: avail=" + mi.availMem + ", low=" + mi.lowMemory + ", heap total=" + rt.totalMemory()
                + ", free=" + rt.freeMemory() + ", max=" + rt.maxMemory());
    }

    public static String formatTimeAgo(Context context, int seconds) {
        long now = System.currentTimeMillis();
        // seconds × 1000L is computed in long, so large spans do not overflow int; the output is
        // rounded to at least minute resolution.
        return DateUtils.getRelativeTimeSpanString(now - seconds * 1000L, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatDate(String pattern, Date date) {
        // A new formatter on each call, using the default locale.
        return new SimpleDateFormat(pattern).format(date);
    }

    // ---------------------------------------------------------------- network

    public static HttpResponse httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // getResponseCode performs the request. The connection is left open, because the returned
        // entity streams from it.
        int code = conn.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(
                new BasicStatusLine(HttpVersion.HTTP_1_1, code, conn.getResponseMessage()));
        // Codes of 400 and above take the error stream, which can be null and then leaves the
        // response without an entity; a content length of -1 means unknown.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in != null)
            response.setEntity(new InputStreamEntity(in, conn.getContentLength()));
        return response;
    }

    // usage report when the wallpaper shuts down
    public static void startUsageReport(String lwpId, long seconds) {
        // The id is URL-encoded; the report thread is started and not joined.
        new Thread(new UrlTask(AppConfig.storeBaseUrl + "/lwp_phone_usage.jsp?k="
                + Uri.encode(lwpId) + "&s=" + seconds)).start();
    }

    // download-count report after an install
    public static void startUrlTask(String lwpId) {
        new Thread(new UrlTask(AppConfig.storeBaseUrl + "/lwp_phone_dlcount.jsp?k="
                + Uri.encode(lwpId))).start();
    }

    // fire-and-forget GET; failures are ignored
    static final class UrlTask implements Runnable {
        private final String url;

        UrlTask(String url) {
            this.url = url;
        }

        @Override
        public final void run() {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // Only the status code is requested and logged; the body is never read.
                logDebug("TagMatcher.UrlTask: " + url + " -> " + conn.getResponseCode());
                conn.disconnect();
            } catch (Exception e) {
                logDebug("TagMatcher.UrlTask: " + url + " failed: " + e);
            }
        }
    }

    // empties the download cache
    static final class CacheCleanupTask implements Runnable {
        private final String dir;

        CacheCleanupTask(String dir) {
            this.dir = dir;
        }

        @Override
        public final void run() {
            // A null cache path skips the cleanup instead of throwing.
            if (dir != null)
                deleteDirectory(new File(dir), false);
        }
    }
}
