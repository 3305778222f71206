/*
 * A component built from a layout tag copies all the tag's attributes and works out its rectangle
 * from x, y, w and h against the owner layer's size. If it has a "bmp" attribute, it also
 * registers that size with the host's image cache and takes the image from the cache. The second
 * constructor takes a drawable and a rectangle directly and stores no attributes. originalRect
 * keeps the first rectangle, while getRect and getBounds return the live one.
 */
package com.lannoren.happy2011;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

/**
 * One drawable component of a layer: a type, a rectangle relative to the layer's top-left corner,
 * a drawable and the attributes of its tag.
 */
public class LayerItem {
    private int type;
    private Rect rect;
    /**
     * Never replaced after construction; getOriginalRect hands out copies, so callers cannot
     * change it.
     */
    private Rect originalRect;
    private Drawable drawable;
    private Hashtable attributes = new Hashtable();

    public LayerItem(BaseLayer owner, int type, XmlPullParser parser) {
        this.type = type;
        for (int i = 0; i < parser.getAttributeCount(); i++)
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        // Without attributes, the position is 0,0 and the size is the whole owner, for example w
        // 200 for a 200-wide layer.
        int x = dimension("x", owner.getWidth(), 0);
        int y = dimension("y", owner.getHeight(), 0);
        int w = dimension("w", owner.getWidth(), owner.getWidth());
        int h = dimension("h", owner.getHeight(), owner.getHeight());
        setRect(new Rect(x, y, x + w, y + h));
        originalRect = new Rect(rect);
        String bmp = getAttribute("bmp");
        if (bmp != null && bmp.length() > 0) {
            BitmapCache cache = owner.getHost().getImageCache();
            // The size is registered before the drawable is fetched from the cache.
            cache.setSize(bmp, w, h);
            drawable = cache.getDrawable(bmp);
        }
    }

    /**
     * Leaves attributes empty, so every getAttribute call returns null.
     */
    public LayerItem(BaseLayer owner, int type, Drawable d, int x, int y, int w, int h) {
        this.type = type;
        this.drawable = d;
        setRect(new Rect(x, y, x + w, y + h));
        originalRect = new Rect(rect);
    }

    // absolute values are scaled like the layer, percentages are taken of the (scaled) layer size
    private int dimension(String name, int total, int def) {
        String v = getAttribute(name);
        if (v == null)
            return def;
        try {
            int d = TagMatcher.parseDimension(v, total);
            // An absolute "40" at scale 1.5 becomes 60, while a value ending in "%" is returned
            // unscaled because total is already the layer's size; trim lets trailing spaces
            // through.
            return v.trim().endsWith("%") ? d : (int) ((float) d * AppConfig.scale);
        } catch (Exception ex) {
            return def;
        }
    }

    public final int getType() {
        return type;
    }

    public final Drawable getDrawable() {
        return drawable;
    }

    public final void setDrawable(Drawable d) {
        drawable = d;
    }

    public final Object getImage() {
        return drawable;
    }

    public final Rect getRect() {
        return rect;
    }

    public final void setRect(Rect r) {
        rect = r;
    }

    public final Rect getOriginalRect() {
        return new Rect(originalRect);
    }

    /**
     * Returns the same object as getRect, so changing it changes the item.
     */
    public final Rect getBounds() {
        return rect;
    }

    /**
     * Replaces the live rectangle only; originalRect is unchanged.
     */
    public final void setBounds(int x, int y, int w, int h) {
        rect = new Rect(x, y, x + w, y + h);
    }

    public final int getWidth() {
        return rect.width();
    }

    public final int getHeight() {
        return rect.height();
    }

    public final String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /**
     * Uses the same table as getAttribute, so setProperty also changes what getAttribute returns.
     */
    public final String getProperty(String name) {
        return (String) attributes.get(name);
    }

    public final void setProperty(String name, String value) {
        attributes.put(name, value);
    }
}
