/*
 * Clock layer whose "hour" component shows an image chosen by the current hour. Child tag "bitmap"
 * maps a key to an image name. Tag "gmt" sets a target UTC offset in minutes. Tags "dial", "hour"
 * and "cover" become components with types 0, 1 and 2, taken from their position in
 * `componentNames`. `draw` shifts the time when needed, takes the hour, and looks up that hour's
 * image before drawing each component in order.
 */
package com.lannoren.happy2011;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public final class ClockScreenlet extends BaseLayer {
   private String[] componentNames = new String[]{"dial", "hour", "cover"};
   private String timeFormat = "HHmmss";
   private Hashtable bitmapKeys = new Hashtable();
   private int gmtValue;
   /**
    * The device's raw UTC offset in minutes; `getRawOffset` excludes daylight saving.
    */
   private int deviceOffset;
   /**
    * Minutes added to the device clock so the displayed hour follows the "gmt" zone instead of the
    * device zone.
    */
   private int offsetMinutes;
   private int currentHour;

   public ClockScreenlet(String name) {
      super(name);
      this.gmtValue = this.deviceOffset = TimeZone.getDefault().getRawOffset() / 1000 / 60;
      this.offsetMinutes = 0;
   }

   @Override
   public final void draw(Canvas canvas, Paint paint) {
      if(this.enabled) {
         int count = this.getComponentCount();
         SimpleDateFormat format = new SimpleDateFormat(this.timeFormat, Locale.US);
         Calendar calendar = Calendar.getInstance();
         if(this.offsetMinutes != 0) {
            calendar.add(Calendar.MINUTE, this.offsetMinutes);
         }

         // With "HHmmss", the first two characters are the 24-hour hour, 00 to 23; `parseInt`
         // turns "07" into 7, so bitmap keys must be written as "7", not "07".
         this.currentHour = Integer.parseInt(format.format(calendar.getTime()).substring(0, 2));

         for(int index = 0; index < count; ++index) {
            LayerItem item;
            switch((item = this.getComponent(index)).getType()) {
            case 0:
            case 2:
               this.drawComponent(item, canvas);
               break;
            case 1:
               String key = (new StringBuilder()).append(this.currentHour).toString();
               item.setDrawable(this.host.getImageCache().getDrawable((String)this.bitmapKeys.get(key)));
               this.drawComponent(item, canvas);
            }
         }

      }
   }

   @Override
   public final boolean initComponent(String tagName, XmlPullParser parser) {
      try {
         String key;
         String bitmap;
         if("bitmap".equalsIgnoreCase(tagName)) {
            key = parser.getAttributeValue(null, "key");
            bitmap = parser.getAttributeValue(null, "bmp");
            TagMatcher.logDebug((new StringBuilder("set [")).append(key).append("]=").append(bitmap).toString());
            this.bitmapKeys.put(key, bitmap);
            return true;
         }

         if("gmt".equalsIgnoreCase(tagName)) {
            // The three branches together give gmtValue minus deviceOffset: a device at +60 and a
            // "gmt" value of 480 gives 420.
            this.gmtValue = Integer.parseInt(parser.getAttributeValue(null, "value"));
            if(this.gmtValue > this.deviceOffset) {
               this.offsetMinutes = this.gmtValue - this.deviceOffset;
            } else if(this.deviceOffset > this.gmtValue) {
               this.offsetMinutes = (this.deviceOffset - this.gmtValue) * -1;
            } else {
               this.offsetMinutes = 0;
            }

            return true;
         }

         int type;
         // Any other tag name falls through to false, which disables the layer in
         // `BaseLayer.init`.
         if((type = TagMatcher.indexOfIgnoreCase(tagName, this.componentNames)) >= 0) {
            this.addComponent(new LayerItem(this, type, parser));
            return true;
         }
      } catch (Exception ex) {
         // Parse errors are logged and reported as a failed component.
         StringBuilder message;
         (message = new StringBuilder("SLHClock.initComponent() <")).append(tagName).append("> exception: ").append(ex.toString());
         Log.e("OSLW2.4.0", message.toString());
      }

      return false;
   }
}
