/*
 * Hands out photo paths or URLs one at a time, cycling through a list built once. For folder
 * sources the constructor fills the list: a recursive scan under one root when scanAll is set with
 * source -1, or a non-recursive scan of each newline-separated folder with source 0, which is then
 * shuffled or sorted. For web sources 1 and 2 the list stays null until getNextImageUrl first
 * reads the feed, and every call first checks the wifi and battery settings. The public methods
 * synchronize on the instance because they share images and position, and close drops the list so
 * a web feed is read again on the next call.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * Photo queue of the photo elements: the images of the chosen folders (source 0),
 * the photos of a Picasa (1) or Flickr (2) feed, or every image under a root folder
 * (scan, source -1).
 */
public final class ImageSource {
    /**
     * Compared against the lowercased name, so "Photo.JPG" matches but "a.jpg.txt" does not.
     */
    private static final String[] IMAGE_TYPES = {".jpg", ".jpeg", ".png", ".gif", ".bmp"};
    /**
     * A "content" element counts only when it carries this namespace URI, so same-named elements
     * in other namespaces are ignored.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    private Context context;
    private int source;
    /**
     * Null means not loaded: a web source before its first feed read or after close, or source -1
     * without scanAll. getImageCount reports 0 in that state.
     */
    private Vector<String> images = null;
    /**
     * Index of the next entry to return; it wraps to 0 once it passes the end.
     */
    private int position = 0;

    public ImageSource(Context context, String folders, boolean scanAll, int source) {
        this.context = context;
        this.source = source;
        // Sources 1 and 2 skip both branches, so their list is filled later by readFeed.
        if (scanAll && source == -1) {
            images = new Vector<String>();
            scanFolder(new File(folders), true);
        } else if (source == 0) {
            images = new Vector<String>();
            // One folder per line. Blank lines, such as the one after a trailing newline, are
            // skipped by the length check, and a null string gives an empty list.
            String[] list = folders == null ? new String[0] : folders.split("\n");
            for (int i = 0; i < list.length; i++) {
                if (list[i].length() > 0) {
                    scanFolder(new File(list[i]), false);
                }
            }
            // The order is fixed here and then cycled. Sorting compares full path strings. The
            // scan branch keeps scanFolder's order instead: a folder's files first, then its
            // subfolders.
            if (AppConfig.photoRandomOrder == 1) {
                Collections.shuffle(images);
            } else {
                Collections.sort(images);
            }
        }
        TagMatcher.logDebug("ImageSource: source=" + source + ", images=" + getImageCount());
    }

    // adds the images of a folder, then those of its sub-folders when recursive
    private void scanFolder(File dir, boolean recursive) {
        // listFiles returns null for a missing, unreadable or non-directory path, so such an entry
        // adds nothing.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Name order makes the result stable. For example, root holding a.jpg and sub/b.jpg yields
        // root/a.jpg, then root/sub/b.jpg.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && isImage(files[i].getName())) {
                images.add(files[i].getAbsolutePath());
            }
        }
        if (recursive) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    scanFolder(files[i], true);
                }
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase();
        for (int i = 0; i < IMAGE_TYPES.length; i++) {
            if (lower.endsWith(IMAGE_TYPES[i])) {
                return true;
            }
        }
        return false;
    }

    public final synchronized int getImageCount() {
        return images == null ? 0 : images.size();
    }

    // next photo: a file path or an http:// url; null when there is none, "" to skip this round
    public final synchronized String getNextImageUrl() {
        if (source == 1 || source == 2) {
            if (!isDownloadAllowed()) {
                // An empty string, unlike null, tells the caller to skip this round and ask again
                // later.
                return "";
            }
            // The feed is read once per list. A failed read leaves images null, so the next call
            // tries again.
            if (images == null) {
                images = readFeed();
                if (images == null) {
                    return null;
                }
            }
        }
        if (images == null || images.size() == 0) {
            return null;
        }
        // With three images, calls return entries 0, 1, 2, 0 and so on. The check also resets
        // position if it has gone past the list's end.
        if (position >= images.size()) {
            position = 0;
        }
        return images.get(position++);
    }

    public final synchronized boolean needsDownload() {
        // Local paths are read directly, so only an allowed web source needs a download.
        return (source == 1 || source == 2) && isDownloadAllowed();
    }

    public final synchronized void close() {
        // A local source then returns null for good, because its list is built only in the
        // constructor.
        images = null;
        position = 0;
    }

    // feed address of the keyword or user photos
    private String getFeedUrl() throws Exception {
        // URLEncoder.encode can throw for an unknown charset, hence the throws clause. For
        // example, keyword "new year" becomes "new+year".
        String keyword = URLEncoder.encode(AppConfig.photoWebKeyword, "UTF-8");
        String user = URLEncoder.encode(AppConfig.photoWebUsername, "UTF-8");
        // A photoWebSource of 0 selects keyword search; any other value selects the user's photos.
        if (source == 1) {
            return AppConfig.photoWebSource == 0 ? AppConfig.picasaFeedUrl + "/all?q=" + keyword
                    : AppConfig.picasaFeedUrl + "/user/" + user;
        }
        return AppConfig.photoWebSource == 0 ? AppConfig.flickrFeedUrl + "?format=rss2&tags=" + keyword
                : AppConfig.flickrFeedUrl + "?format=rss2&id=" + user;
    }

    // the feed (Picasa's Atom, Flickr's RSS 2.0) gives each photo as <media:content url="...">;
    // null when it can't be read
    private Vector<String> readFeed() {
        InputStreamReader reader = null;
        try {
            String url = getFeedUrl();
            TagMatcher.logDebug("ImageSource: reading feed " + url);
            HttpResponse response = TagMatcher.httpGet(url);
            // Returning null here leaves images null, so a later call retries the feed.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return the local name "content" without its
            // prefix, and getNamespace return the URI compared with MEDIA_NS.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(reader);
            Vector<String> urls = new Vector<String>();
            for (; xpp.getEventType() != XmlPullParser.END_DOCUMENT; xpp.next()) {
                if (xpp.getEventType() == XmlPullParser.START_TAG && "content".equals(xpp.getName())
                        && MEDIA_NS.equals(xpp.getNamespace())) {
                    String photo = xpp.getAttributeValue(null, "url");
                    if (photo != null && photo.startsWith("http://")) {
                        urls.add(photo);
                    }
                }
            }
            return urls;
        } catch (Exception ex) {
            TagMatcher.logDebug("ImageSource.readFeed exp=" + ex.toString());
            return null;
        } finally {
            try {
                reader.close();
            } catch (Exception ex) { /* ignored */ }
        }
    }

    // photo_web_wifi, photo_web_battery_level and photo_web_battery_charging hold the download back
    private boolean isDownloadAllowed() {
        if (AppConfig.photoWebWifi == 1) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // The active network must be wifi and connected; having none counts as not allowed.
            if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI || !info.isConnected()) {
                return false;
            }
        }
        if (AppConfig.photoWebBatteryLevel == 1 || AppConfig.photoWebBatteryCharging == 1) {
            // Passing a null receiver only returns the last battery broadcast, without registering
            // anything.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery == null ? -1 : battery.getIntExtra("level", -1);
            int scale = battery == null ? 100 : battery.getIntExtra("scale", 100);
            int plugged = battery == null ? 0 : battery.getIntExtra("plugged", 0);
            // For example, level 15 of scale 100, or 30 of scale 200, gives 15 and blocks. A
            // missing level (-1) never blocks.
            if (AppConfig.photoWebBatteryLevel == 1 && level >= 0 && level * 100 / scale <= 15) {
                return false;
            }
            // A plugged value of 0 means running on battery; any other value allows the download.
            if (AppConfig.photoWebBatteryCharging == 1 && plugged == 0) {
                return false;
            }
        }
        return true;
    }
}
