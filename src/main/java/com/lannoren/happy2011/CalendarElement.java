/*
 * Draws a date layer from images: a month, two day digits and a weekday, each picked on every
 * frame from a key-to-file table filled by <bitmap> tags, with dial and cover drawn as they are.
 * While parsing, initComponent records the largest size of the day-digit components. onInit then
 * registers that size for all ten digit images in the host's image cache, so it has to run after
 * parsing.
 */
package com.lannoren.happy2011;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.util.Calendar;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public final class CalendarElement extends BaseLayer {
    /**
     * A component's type is its tag's index: dial 0, month 1, day10 2, day1 3, weekday 4, cover 5.
     */
    private String[] componentNames = new String[]{"dial", "month", "day10", "day1", "weekday", "cover"};
    // bitmap file of each key: "0".."9" day digits, "m1".."m12" months, "w1".."w7" weekdays
    private Hashtable bitmaps = new Hashtable();
    /**
     * Largest width and height over all day10 and day1 components, because both share the same
     * digit images.
     */
    private int maxWidth;
    private int maxHeight;

    public CalendarElement(String name) {
        super(name);
    }

    /**
     * Swaps the item's drawable for the image of the key on every frame, so the item keeps
     * whatever image was shown last.
     */
    private void drawKey(LayerItem item, Canvas canvas, String key) {
        item.setDrawable(this.host.getImageCache().getDrawable((String)this.bitmaps.get(key)));
        this.drawComponent(item, canvas);
    }

    @Override
    public final void onInit() {
        // preload the day digits at the largest digit size
        for(int index = 0; index < 10; ++index) {
            String path = (String)this.bitmaps.get(String.valueOf(index));
            if(path != null) {
                this.host.getImageCache().setSize(path, this.maxWidth, this.maxHeight);
            }
        }
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        if(this.enabled) {
            Calendar calendar = Calendar.getInstance();
            // Uses the device's default zone; this layer has no <gmt> offset.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int count = this.getComponentCount();

            for(int index = 0; index < count; ++index) {
                LayerItem item = this.getComponent(index);
                switch(item.getType()) {
                case 0:
                case 5:
                    this.drawComponent(item, canvas);
                    break;
                case 1:
                    // Calendar.MONTH counts from 0, so March (2) gives key "m3".
                    this.drawKey(item, canvas, "m" + (calendar.get(Calendar.MONTH) + 1));
                    break;
                case 2:
                    // skip a leading "0" unless showzero is "1"
                    if(day >= 10 || "1".equalsIgnoreCase(item.getAttribute("showzero"))) {
                        this.drawKey(item, canvas, String.valueOf(day / 10));
                    }
                    break;
                case 3:
                    // Day 7 gives "7" and day 23 gives "3".
                    this.drawKey(item, canvas, String.valueOf(day % 10));
                    break;
                case 4:
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday is "w1".
                    this.drawKey(item, canvas, "w" + calendar.get(Calendar.DAY_OF_WEEK));
                }
            }
        }
    }

    @Override
    public final boolean initComponent(String tagName, XmlPullParser parser) {
        try {
            if("bitmap".equalsIgnoreCase(tagName)) {
                // A repeated key replaces the earlier file for that key.
                this.bitmaps.put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "bmp"));
                return true;
            }

            int type;
            if((type = TagMatcher.indexOfIgnoreCase(tagName, this.componentNames)) >= 0) {
                LayerItem item = new LayerItem(this, type, parser);
                this.addComponent(item);
                if(type == 2 || type == 3) {
                    // Only the digit components affect the shared digit size.
                    if(item.getWidth() > this.maxWidth) {
                        this.maxWidth = item.getWidth();
                    }

                    if(item.getHeight() > this.maxHeight) {
                        this.maxHeight = item.getHeight();
                    }
                }

                return true;
            }
        } catch (Exception ex) {
            Log.e("OSLW2.4.0", "SLCalendar.initComponent() <" + tagName + "> exception: " + ex.toString());
        }

        return false;
    }
}
