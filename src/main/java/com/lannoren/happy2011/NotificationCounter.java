package com.lannoren.happy2011;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

// shows the number of unread SMS or missed calls
public final class NotificationCounter extends BaseLayer {
    private final static Uri smsUri = Uri.parse("content://sms");
    private final static Uri inboxUri = Uri.withAppendedPath(smsUri, "inbox");

    private String[] componentNames = new String[]{"dial", "count10", "count1", "cover"};
    private Hashtable bitmaps = new Hashtable();
    private int maxWidth;
    private int maxHeight;
    private String soundName;
    private UnreadCountObserver observer;
    // "sms" or "call"
    String type = "sms";
    int count;

    public NotificationCounter(String name) {
        super(name);
    }

    private boolean isCall() {
        return "call".equalsIgnoreCase(this.type);
    }

    private int countUnread() {
        Cursor cursor = null;
        try {
            if (isCall())
                cursor = this.host.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                        "type = " + CallLog.Calls.MISSED_TYPE + " AND new = 1", null, null);
            else
                cursor = this.host.getContext().getContentResolver().query(inboxUri, null, "read = 0", null, null);
            return cursor != null ? cursor.getCount() : 0;
        } catch (Exception ex) {
            Log.e("OSLW2.4.0", "SLEventNotifier.countUnread() exception: " + ex.toString());
            return 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // recounts, and plays the sound when the count grew
    final void refreshCount() {
        int last = this.count;
        this.count = countUnread();
        if (this.count > last && this.soundName != null) {
            SoundPlayer player = this.host.getSoundCache();
            if (player != null)
                player.play(this.soundName, 0, 1.0F);
        }
    }

    private void drawDigit(LayerItem item, Canvas canvas, int digit, int threshold) {
        if (digit == 0 && !"1".equalsIgnoreCase(item.getAttribute("showzero")) && this.count < threshold)
            return;
        item.setDrawable(this.host.getImageCache().getDrawable((String) this.bitmaps.get(String.valueOf(digit))));
        drawComponent(item, canvas);
    }

    @Override
    public final void onInit() {
        this.count = countUnread();
        this.observer = new UnreadCountObserver(this);
        try {
            this.host.getContext().getContentResolver().registerContentObserver(isCall() ? CallLog.Calls.CONTENT_URI : smsUri, true, this.observer);
        } catch (Exception ex) {
            Log.e("OSLW2.4.0", "SLEventNotifier.onInit() exception: " + ex.toString());
        }
        for (int i = 0; i < 10; i++) {
            String path = (String) this.bitmaps.get(String.valueOf(i));
            if (path != null)
                this.host.getImageCache().setSize(path, this.maxWidth, this.maxHeight);
        }
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        // nothing to show without unread events, except in edit mode
        if (!this.enabled || (this.count <= 0 && !this.host.isActive()))
            return;
        int shown = this.count > 99 ? 99 : this.count;
        int componentCount = getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            LayerItem item = getComponent(i);
            switch (item.getType()) {
                case 0:
                case 3:
                    drawComponent(item, canvas);
                    break;
                case 1:
                    drawDigit(item, canvas, shown / 10, 10);
                    break;
                case 2:
                    drawDigit(item, canvas, shown % 10, 1);
                    break;
            }
        }
    }

    @Override
    public final boolean initComponent(String tagName, XmlPullParser parser) {
        try {
            if ("type".equalsIgnoreCase(tagName)) {
                this.type = parser.getAttributeValue(null, "value");
                return true;
            }
            if ("sound".equalsIgnoreCase(tagName)) {
                this.soundName = parser.getAttributeValue(null, "value");
                return true;
            }
            if ("bitmap".equalsIgnoreCase(tagName)) {
                this.bitmaps.put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "bmp"));
                return true;
            }
            int index = TagMatcher.indexOfIgnoreCase(tagName, this.componentNames);
            if (index >= 0) {
                LayerItem item = new LayerItem(this, index, parser);
                addComponent(item);
                if (index == 1 || index == 2) {
                    if (item.getWidth() > this.maxWidth)
                        this.maxWidth = item.getWidth();
                    if (item.getHeight() > this.maxHeight)
                        this.maxHeight = item.getHeight();
                }
                return true;
            }
        } catch (Exception ex) {
            Log.e("OSLW2.4.0", "SLEventNotifier.initComponent() <" + tagName + "> exception: " + ex.toString());
        }
        return false;
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (this.observer != null) {
            try {
                this.host.getContext().getContentResolver().unregisterContentObserver(this.observer);
            } catch (Exception ex) {
            }
        }
    }
}
