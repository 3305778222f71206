/*
 * Draws an analogue clock layer: dial and cover images are drawn as they are, while the hour,
 * minute and second hand images are rotated about a pivot by angles taken from the current time.
 * initComponent reads the layer's tags, setting the pivot from <center>, a time zone in minutes
 * from <gmt>, and adding each listed image tag as a component whose type is the tag's index in
 * componentNames. onInit reads the pivot those tags set, so it expects parsing to be finished, and
 * it scales that pivot. resize later rescales the pivot from the centre that onInit stored.
 */
package com.lannoren.happy2011;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public final class AnalogueClockElement extends BaseLayer {
    /**
     * A component's type is its tag's index here (dial 0, hour 1, minute 2, second 3, cover 4),
     * and the switch in draw depends on this order.
     */
    private String[] componentNames = new String[]{"dial", "hour", "minute", "second", "cover"};
    private int gmtValue;
    /**
     * The device's raw offset from GMT in minutes, without daylight saving; for example UTC+8
     * gives 480.
     */
    private int deviceOffset;
    /**
     * Minutes added to the device's local time before the hands are placed; 0 keeps the device
     * time.
     */
    private int offsetMinutes;
    private int centerX;
    private int centerY;
    /**
     * -1 in either coordinate means no <center> tag was given, so onInit falls back to the dial or
     * layer centre.
     */
    private int pivotY = -1;
    private int pivotX = -1;

    public AnalogueClockElement(String name) {
        super(name);
        // getRawOffset is in milliseconds, so 3600000 / 1000 / 60 gives 60 minutes.
        this.gmtValue = this.deviceOffset = TimeZone.getDefault().getRawOffset() / 1000 / 60;
        this.offsetMinutes = 0;
    }

    @Override
    public final void onInit() {
        // the hands turn about <center>, or else about the centre of the dial
        if(this.pivotX >= 0 && this.pivotY >= 0) {
            // <center> values are in unscaled layout units; centerX and centerY keep the scaled
            // values so resize can start from them.
            this.centerX = this.pivotX = (int)((float)this.pivotX * AppConfig.scale);
            this.centerY = this.pivotY = (int)((float)this.pivotY * AppConfig.scale);
        } else {
            LayerItem dial;
            if((dial = this.getComponentById(0)) != null) {
                Rect rect = dial.getRect();
                // Middle of the dial's rectangle, for example left 10 and right 110 give 60.
                this.centerX = this.pivotX = (rect.right - rect.left) / 2 + rect.left;
                this.centerY = this.pivotY = (rect.bottom - rect.top) / 2 + rect.top;
            } else {
                // With no dial, the hands turn about the middle of the layer.
                this.centerX = this.pivotX = this.width / 2;
                this.centerY = this.pivotY = this.height / 2;
            }
        }
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        if(this.enabled) {
            // The calendar is in the device's default zone, and adding offsetMinutes moves it to
            // the <gmt> zone.
            Calendar calendar = Calendar.getInstance();
            if(this.offsetMinutes != 0) {
                calendar.add(Calendar.MINUTE, this.offsetMinutes);
            }

            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            int count = this.getComponentCount();

            for(int index = 0; index < count; ++index) {
                LayerItem item = this.getComponent(index);
                float angle;
                switch(item.getType()) {
                case 0:
                case 4:
                    this.drawComponent(item, canvas);
                    // Dial and cover skip the save, rotate and restore below and are drawn
                    // upright.
                    continue;
                case 1:
                    // 30 degrees per hour plus half a degree per minute, so 15:40 gives 3*30 +
                    // 40/2 = 110 degrees.
                    angle = (float)((hours % 12) * 30) + (float)minutes / 2.0F;
                    break;
                case 2:
                    // 6 degrees per minute plus a tenth of a degree per second, so 40:30 gives 240
                    // + 3 = 243 degrees.
                    angle = (float)(minutes * 6) + (float)seconds / 10.0F;
                    break;
                default:
                    // Type 3 and any other type land here; the second hand jumps in whole 6-degree
                    // steps.
                    angle = (float)(seconds * 6);
                }

                // turn the hand about the pivot
                canvas.save();
                // The pivot is relative to the layer, so the canvas rotation point is the layer's
                // origin plus the pivot, plus the global offset when no custom position is set.
                if(this.hasCustomPosition()) {
                    canvas.rotate(angle, (float)(this.customPosition.x + this.pivotX), (float)(this.customPosition.y + this.pivotY));
                } else {
                    canvas.rotate(angle, (float)(this.posX + this.pivotX + AppConfig.offsetX), (float)(this.posY + this.pivotY + AppConfig.offsetY));
                }

                this.drawComponent(item, canvas);
                // Restoring drops the rotation so the next component is not drawn turned.
                canvas.restore();
            }
        }
    }

    @Override
    public final boolean resize(float factor) {
        if(super.resize(factor)) {
            // Starting from centerX rather than the current pivot keeps repeated resizes from
            // compounding: centerX 50 with factor 1.5 gives 75 every time.
            this.pivotX = (int)((float)this.centerX * factor);
            this.pivotY = (int)((float)this.centerY * factor);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean initComponent(String tagName, XmlPullParser parser) {
        try {
            if("center".equalsIgnoreCase(tagName)) {
                this.centerX = this.pivotX = Integer.parseInt(parser.getAttributeValue(null, "x"));
                this.centerY = this.pivotY = Integer.parseInt(parser.getAttributeValue(null, "y"));
                return true;
            }

            if("gmt".equalsIgnoreCase(tagName)) {
                this.gmtValue = Integer.parseInt(parser.getAttributeValue(null, "value"));
                // For example <gmt value="540"> on a device at 480 moves the clock 60 minutes
                // ahead.
                this.offsetMinutes = this.gmtValue - this.deviceOffset;
                return true;
            }

            int type;
            if((type = TagMatcher.indexOfIgnoreCase(tagName, this.componentNames)) >= 0) {
                this.addComponent(new LayerItem(this, type, parser));
                return true;
            }
        } catch (Exception ex) {
            // A missing or non-numeric attribute makes parseInt throw, so the tag is logged and
            // reported as not handled.
            Log.e("OSLW2.4.0", "SLAClock.initComponent() <" + tagName + "> exception: " + ex.toString());
        }

        return false;
    }
}
