/*
 * Compass layer that rotates its "pointer" component (type 1) by the heading stored in
 * `orientation[0]`, while the "dial" and "cover" components are drawn unrotated. The pivot comes
 * from a "center" child tag, else the middle of the dial's rect, else the layer's middle; `onInit`
 * settles it once all components exist. The layer passes itself to the `SensorAdapter` listener.
 * That listener is registered for orientation events in `onInit`, removed when the layer goes
 * inactive or stops, and registered again when it becomes active.
 */
package com.lannoren.happy2011;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

import org.xmlpull.v1.XmlPullParser;

public final class CompassScreenlet extends BaseLayer {
   private String[] componentNames = new String[]{"dial", "pointer", "cover"};
   /**
    * Package-visible one-element array holding the heading in degrees that `draw` reads.
    */
   float[] orientation = new float[]{0.0F};
   private final SensorListener sensorListener = new SensorAdapter(this);
   private int centerX;
   private int centerY;
   /**
    * -1 means no "center" tag was given.
    */
   private int pivotY = -1;
   private int pivotX = -1;
   private SensorManager sensorManager;

   public CompassScreenlet(String name) {
      super(name);
   }

   @Override
   public final void onInit() {
      if(this.pivotX >= 0 && this.pivotY >= 0) {
         // "center" coordinates are parsed unscaled, so they are scaled here the same way `init`
         // scales layer attributes.
         this.centerX = this.pivotX = (int)((float)this.pivotX * AppConfig.scale);
         this.centerY = this.pivotY = (int)((float)this.pivotY * AppConfig.scale);
      } else {
         LayerItem dial;
         if((dial = this.getComponentById(0)) != null) {
            Rect rect = dial.getRect();
            // Midpoint of the dial's rect, relative to the layer: left 10 and right 110 give 60.
            this.centerX = this.pivotX = (rect.right - rect.left) / 2 + rect.left;
            this.centerY = this.pivotY = (rect.bottom - rect.top) / 2 + rect.top;
         } else {
            this.centerX = this.pivotX = this.width / 2;
            this.centerY = this.pivotY = this.height / 2;
         }
      }

      // "sensor" is the system sensor service name; `onInit` runs after all children are read, so
      // the pivot is final before events are requested.
      this.sensorManager = (SensorManager)this.host.getContext().getSystemService("sensor");
      this.sensorManager.registerListener(this.sensorListener, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_GAME);
   }

   @Override
   public final void draw(Canvas canvas, Paint paint) {
      if(this.enabled) {
         int count = this.getComponentCount();

         for(int index = 0; index < count; ++index) {
            LayerItem item;
            switch((item = this.getComponent(index)).getType()) {
            case 0:
            case 2:
               this.drawComponent(item, canvas);
               break;
            case 1:
               canvas.save();
               if(this.hasCustomPosition()) {
                  // Rotating by the negative heading turns the pointer against the device heading:
                  // a heading of 90 rotates it by -90 degrees. The pivot is relative to the same
                  // origin `drawComponent` uses.
                  canvas.rotate(-this.orientation[0], (float)(this.customPosition.x + this.pivotX), (float)(this.customPosition.y + this.pivotY));
               } else {
                  canvas.rotate(-this.orientation[0], (float)(this.posX + this.pivotX + AppConfig.offsetX), (float)(this.posY + this.pivotY + AppConfig.offsetY));
               }

               this.drawComponent(item, canvas);
               canvas.restore();
            }
         }

      }
   }

   @Override
   public final void onActiveChanged(boolean active) {
      if(this.sensorManager != null) {
         if(active) {
            this.sensorManager.registerListener(this.sensorListener, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_GAME);
         } else {
            this.sensorManager.unregisterListener(this.sensorListener);
         }
      }

   }

   @Override
   public final boolean resize(float factor) {
      if(super.resize(factor)) {
         // Scales from the saved `centerX`/`centerY` rather than the current pivot, so repeated
         // resizes do not compound, matching `BaseLayer.resize`.
         this.pivotX = (int)((float)this.centerX * factor);
         this.pivotY = (int)((float)this.centerY * factor);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public final boolean initComponent(String tagName, XmlPullParser parser) {
      int type;
      try {
         if("center".equalsIgnoreCase(tagName)) {
            // Parsed with `parseInt` rather than `parseDimension`; a malformed value is caught
            // below and returns false, which disables the layer.
            this.centerX = this.pivotX = Integer.parseInt(parser.getAttributeValue(null, "x"));
            this.centerY = this.pivotY = Integer.parseInt(parser.getAttributeValue(null, "y"));
            return true;
         }

         if((type = TagMatcher.indexOfIgnoreCase(tagName, this.componentNames)) >= 0) {
            this.addComponent(new LayerItem(this, type, parser));
            return true;
         }
      } catch (Exception ex) {
         ;
      }

      return false;
   }

   @Override
   public final void onStop() {
      if(this.sensorManager != null) {
         this.sensorManager.unregisterListener(this.sensorListener);
      }

   }
}
