package com.lannoren.happy2011;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Bitmap resource caching system.
 */
public final class BitmapCache {
  
  /** Application context. */
  private Context context;
  /** Root folder path to bitmaps. */
  private String basePath;
  /** Bitmap caches. */
  private Hashtable drawableCache, sizeCache;
  
  /**
   * Constructor for a bitmap loading/caching utility.
   * @param appContext Application context
   * @param path Path to the folder with the bitmaps
   */
  public BitmapCache(final Context appContext, final String path) {
    // Both tables are created on first use. They stay null until then and again after clear().
    context = appContext;    
    basePath = path;
  }
  
  /**
   * Retrieves a bitmap.
   * @param bitmapName File name of the bitmaps to be retrieved
   * @return Bitmap Drawable or null if something went wrong
   */
  public final BitmapDrawable getDrawable(final String bitmapName) {
    BitmapDrawable bitmap = null;
    if ((bitmapName != null) && (bitmapName.length() != 0)) {
      if (drawableCache == null) {
        drawableCache = new Hashtable();
      }
      bitmap = (BitmapDrawable)drawableCache.get(bitmapName);
      if (bitmap == null) {          
          // A name never passed to setSize is loaded with a requested size of 0 by 0.
          int bw=0, bh=0;
          Point mPoint = null;
          if (sizeCache != null) {
            mPoint = (Point)sizeCache.get(bitmapName);
          }
          if (mPoint == null) {
            mPoint = new Point(bw, bh);
          }
          // try loading with appropriate dimensions now
          Bitmap tempImage = TagMatcher.loadScaledBitmap(basePath + "/" + bitmapName, mPoint.x, mPoint.y, true);
          // A failed load is not cached, so a later call tries the file again.
          if (tempImage != null) {
            bitmap = new BitmapDrawable(context.getResources(), tempImage);              
          }
          if (bitmap != null) {
            // Only successful loads are cached. Growing a size with setSize after this does not
            // reload the bitmap.
            drawableCache.put(bitmapName, bitmap);
          } else {
            bitmap = null;
          }          
      }
    }
    return bitmap;
  }
  
  /**
   * Preloads all registered bitmaps.
   */
  public final void loadAll() {
      // Only names registered through setSize are preloaded. A failure is logged and the loop goes
      // on to the next name.
      if (sizeCache != null) {
          Enumeration mIterator = sizeCache.keys();
          if (mIterator != null) {
              String mstr;
              while (mIterator.hasMoreElements()) {
                mstr = (String)mIterator.nextElement();
                if (getDrawable(mstr) == null) {
                  TagMatcher.logDebug("screenletbitmapstore:loadallbitmaps(): failed to load="+mstr);
                }
              }
          }
      }
  }
  
  /**
   * Associate a bitmap name with the intended maximum dimensions for proper scaling.
   * @param name Bitmap name
   * @param x Maximum width
   * @param y Maximum height
   */
  public final void setSize(final String name, final int x, final int y) {
      if ((name == null) || (name.length() == 0)) return;
      if (sizeCache == null) {
          sizeCache = new Hashtable();
      }
      // Repeated registrations keep the largest width and height seen. For example, (100, 40) then
      // (60, 80) leaves (100, 80).
      Point mPoint = (Point)sizeCache.get(name);
      if (mPoint == null) { 
        sizeCache.put(name, new Point(x,y));
      } else {
        // The stored point is changed in place, and the put stores the same object again.
        if (mPoint.x < x) mPoint.x = x;      
        if (mPoint.y < y) mPoint.y = y;
        sizeCache.put(name, mPoint);
      }      
  }

  /**
   * Add a bitmap from an external source.
   * @param bitmapName Bitmap name to associate with the drawable
   * @param bitmapDrawable Drawable to store in the cache
   */  
  public final void putDrawable(final String bitmapName, final BitmapDrawable bitmapDrawable) {
    // Replaces any drawable already stored under the name. Hashtable throws NullPointerException
    // for a null name or drawable.
    if (drawableCache == null) {
      drawableCache = new Hashtable();
    }
    drawableCache.put(bitmapName, bitmapDrawable);
  }
  
  /**
   * Release all bitmap resources.
   */
  public final void clear() {
    if (sizeCache != null) {
      sizeCache.clear();    
      sizeCache = null;
    }
    // Every cached bitmap is recycled here, so drawables handed out earlier must not be drawn
    // after this call.
    if (drawableCache != null) {
      // traverse hashtable and unload bitmaps
      Enumeration mIterator = drawableCache.keys();
      if (mIterator != null) {
          while (mIterator.hasMoreElements()) {
              String mstr = (String)mIterator.nextElement();
              BitmapDrawable bd = (BitmapDrawable)drawableCache.get(mstr);
              if (bd != null) {
                  Bitmap mbitmap = bd.getBitmap();
                  // Skips bitmaps that are already recycled, such as one stored under two names.
                  if ((mbitmap != null) && (!mbitmap.isRecycled())) {              
                      mbitmap.recycle();
                  }                  
              }
          }
      }
      drawableCache.clear();  
      drawableCache = null;
      System.gc();
    }
  }  
}
