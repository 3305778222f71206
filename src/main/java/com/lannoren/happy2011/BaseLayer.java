/*
 * Base class for a drawable screen element built from an XML element. It holds position, size,
 * motion, fade, spin, tint, sound and shortcut state, plus a list of `LayerItem` components.
 * `init` reads the element's attributes, scales them by `AppConfig.scale`, then passes each child
 * start tag to the subclass's `initComponent` until the element's closing tag, and calls `onInit`
 * last. Each `update` call advances fade alpha, spin angle and position. `draw` paints every
 * component relative to the layer's origin with the current tint, alpha and rotation. Touch and
 * shake handlers play the configured sound and may launch a shortcut.
 */
package com.lannoren.happy2011;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public abstract class BaseLayer {
   private String name;
   protected AppConfig host;
   protected int posX;
   protected int posY;
   protected int width;
   protected int height;
   private int initialX;
   private int initialY;
   private int initialWidth;
   private int initialHeight;
   protected boolean enabled;
   /**
    * Created on the first `addComponent`, so it stays null for a layer with no components; every
    * reader checks for null.
    */
   private Vector components;
   private int maxAlpha;
   private int fadeSpeed;
   /**
    * Fading moves this between 0 and `maxAlpha`; `fadeDirection` is +1 while rising and -1 while
    * falling.
    */
   private int currentAlpha;
   private int fadeDirection;
   private float scale;
   /**
    * From attribute "sw"; `update` then moves by the signed speed, and either wraps across screen
    * edges or, with `bounce`, loops between `startPoint` and `endPoint`.
    */
   private boolean wrapAround;
   private boolean bounce;
   /**
    * Absolute screen coordinates that already include `AppConfig` offsets; (-1,-1) means unset,
    * and both coordinates must be >= 0 for it to count.
    */
   protected Point customPosition;
   /**
    * Pixels moved per `update` call on each axis; zero on both axes means the layer is stationary.
    */
   private Point speed;
   private int dirY;
   private int dirX;
   /**
    * Both points are filled only by `computeBouncePoints` and are read only in wrap-and-bounce
    * movement.
    */
   private Point startPoint;
   private Point endPoint;
   /**
    * Degrees added to `angle` per `update`; when nonzero, the spinning angle takes precedence over
    * the fixed `rotation` in `drawComponent`.
    */
   private int spinRate;
   private int angle;
   protected int rotation;
   private boolean filtered;
   private String soundName;
   private int soundPriority;
   private float soundVolume;
   /**
    * Time of the previous touch, used to detect a second tap within 500 ms.
    */
   private long lastClickTime;
   private int screenletId;
   private String shortcutComponent;
   private int tint;
   private boolean hidden;
   private int frameCount = 0;
   private int screenStep = 1;
   private double lastX = 0.0D;
   private double lastY = 0.0D;
   private Matrix matrix;

   public BaseLayer(String name) {
      this.name = name;
      this.enabled = true;
      this.maxAlpha = 255;
      this.fadeSpeed = 0;
      this.currentAlpha = 255;
      this.fadeDirection = 1;
      this.scale = 1.0F;
      this.customPosition = new Point(-1, -1);
      this.speed = new Point(0, 0);
      this.dirY = 1;
      this.dirX = 1;
      this.startPoint = new Point(0, 0);
      this.endPoint = new Point(0, 0);
      this.spinRate = 0;
      this.angle = 0;
      this.rotation = 0;
      this.soundName = null;
      this.tint = 0;
      this.matrix = new Matrix();
   }

   /**
    * Does nothing when the host has no sound cache or no sound was configured by the "snd"
    * attribute.
    */
   private void playSound() {
      SoundPlayer player;
      if((player = this.host.getSoundCache()) != null && this.soundName != null) {
         player.play(this.soundName, this.soundPriority, this.soundVolume);
      }

   }

   /**
    * The shortcut has the form "package:activityClass", for example "pkg:pkg.Main", and is started
    * as a launcher main activity in a new task. A value without exactly one colon does nothing. If
    * anything throws, the fallback opens `OSLWSelectActivity` with extra "z" set to this layer's
    * screenlet id.
    */
   private void launchShortcut() {
      try {
         if(this.shortcutComponent != null && this.shortcutComponent.length() > 0) {
            String[] parts;
            if((parts = this.shortcutComponent.split(":")) != null && parts.length == 2) {
               ComponentName component = new ComponentName(parts[0], parts[1]);
               Intent intent;
               (intent = new Intent("android.intent.action.MAIN"))
                  .addCategory("android.intent.category.LAUNCHER");
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
               intent.setComponent(component);
               this.host.getContext().startActivity(intent);
               return;
            }
         }

      } catch (Exception ex) {
         Intent intent;
         (intent = new Intent(this.host.getContext(), OSLWSelectActivity.class))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.putExtra("z", this.screenletId);
         this.host.getContext().startActivity(intent);
      }
   }

   public final int getSpinRate() {
      return this.spinRate;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public void onInit() {
   }

   /**
    * Components are drawn in insertion order, so later ones paint over earlier ones; a disabled
    * layer draws nothing.
    */
   public void draw(Canvas canvas, Paint paint) {
      if(this.enabled && this.components != null) {
         for(int index = 0; index < this.components.size(); ++index) {
            this.drawComponent((LayerItem)this.components.get(index), canvas);
         }
      }

   }

   public final void addComponent(LayerItem item) {
      if(this.components == null) {
         this.components = new Vector();
      }

      this.components.add(item);
   }

   /**
    * Holds the item's lock while reading its drawable and rect and drawing them. The item rect is
    * relative to the layer origin: with posX 10, offsetX 5 and rect.left 20, the left edge is 35.
    * A set custom position replaces posX+offsetX entirely.
    */
   public final void drawComponent(LayerItem item, Canvas canvas) {
      synchronized(item) {
         Drawable drawable = item.getDrawable();
         if(drawable != null) {
            Rect rect = item.getRect();
            int baseX = this.posX + AppConfig.offsetX;
            int baseY = this.posY + AppConfig.offsetY;
            if(this.hasCustomPosition()) {
               baseX = this.customPosition.x;
               baseY = this.customPosition.y;
            }

            int left = rect.left + baseX;
            int top = rect.top + baseY;
            int right = rect.right + baseX;
            int bottom = rect.bottom + baseY;
            if(this.tint != 0) {
               // SRC_ATOP paints the tint color only over the drawable's opaque pixels; a tint of
               // 0 removes any earlier filter, because drawables can keep filters between draws.
               drawable.setColorFilter(new PorterDuffColorFilter(this.tint, PorterDuff.Mode.SRC_ATOP));
            } else {
               drawable.clearColorFilter();
            }

            // While not fading, the drawable is always drawn at full `maxAlpha`, whatever
            // `currentAlpha` holds.
            if(this.fadeSpeed == 0) {
               drawable.setAlpha(this.maxAlpha);
            } else {
               drawable.setAlpha(this.currentAlpha);
            }

            drawable.setBounds(left, top, right, bottom);
            // Rotation is about the layer's center, and save/restore keeps it from affecting later
            // drawing on the same canvas.
            canvas.save();
            if(this.spinRate != 0) {
               canvas.rotate((float)this.angle, (float)(baseX + this.width / 2), (float)(baseY + this.height / 2));
            } else if(this.rotation != 0) {
               canvas.rotate((float)this.rotation, (float)(baseX + this.width / 2), (float)(baseY + this.height / 2));
            }

            drawable.draw(canvas);
            canvas.restore();
         }

      }
   }

   public final void setShortcut(String shortcut) {
      this.shortcutComponent = shortcut;
   }

   public void onActiveChanged(boolean active) {
   }

   /**
    * Scales from the initial size, not the current one, so repeated calls do not compound:
    * `initialWidth` 100 with factor 1.5 gives 150. It keeps the center where it was, then clamps
    * the layer onto the screen. If the new size exceeds the screen, it returns false and changes
    * nothing.
    */
   public boolean resize(float factor) {
      int newWidth = (int)((float)this.initialWidth * factor);
      int newHeight = (int)((float)this.initialHeight * factor);
      if(newWidth <= AppConfig.screenWidth && newHeight <= AppConfig.screenHeight) {
         int centerX = this.posX + this.width / 2 + AppConfig.offsetX;
         int centerY = this.posY + this.height / 2 + AppConfig.offsetY;
         // Example with offset 0: a width of 100 at posX 50 has center 100, so a new width of 150
         // gives newX 25.
         int newX = centerX - newWidth / 2 - AppConfig.offsetX;
         int newY = centerY - newHeight / 2 - AppConfig.offsetY;
         if(newX < 0) {
            newX = 0;
         }

         if(newY < 0) {
            newY = 0;
         }

         if(newX + newWidth >= AppConfig.screenWidth) {
            newX = AppConfig.screenWidth - newWidth;
         }

         if(newY + newHeight >= AppConfig.screenHeight) {
            newY = AppConfig.screenHeight - newHeight;
         }

         this.width = newWidth;
         this.height = newHeight;
         if(this.enabled && this.components != null) {
            for(int index = 0; index < this.components.size(); ++index) {
               LayerItem item;
               // Component rects are rebuilt from their original rects, again avoiding
               // compounding; this happens only when the layer is enabled.
               Rect rect = (item = (LayerItem)this.components.get(index)).getOriginalRect();
               rect.left = (int)((float)rect.left * factor);
               rect.top = (int)((float)rect.top * factor);
               rect.right = (int)((float)rect.right * factor);
               rect.bottom = (int)((float)rect.bottom * factor);
               item.setRect(rect);
            }
         }

         this.posX = newX;
         this.posY = newY;
         this.scale = factor;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Bit 1 of `AppConfig.soundFlags` is checked for touches and bit 4 for shakes; with no sound
    * configured, it always reports off.
    */
   public boolean isSoundOff(int flag) {
      return this.soundName == null || (AppConfig.soundFlags & flag) == 0;
   }

   /**
    * Returns true when it played a sound or launched a shortcut. `shortcutMode` 1 launches on
    * every tap, and mode 2 launches only on the second of two taps within 500 ms. `lastClickTime`
    * is updated on every call, so each tap in a quick series counts as a second tap.
    */
   public boolean onTouch(int x, int y) {
      boolean handled = false;
      if(!this.isSoundOff(1)) {
         this.playSound();
         handled = true;
      }

      if(AppConfig.shortcutMode == 1) {
         this.launchShortcut();
         handled = true;
      }

      // a second tap within 500 ms counts as a double tap
      if(System.currentTimeMillis() - this.lastClickTime < 500L) {
         boolean launched = false;
         if(AppConfig.shortcutMode == 2) {
            this.launchShortcut();
            launched = true;
         }

         if(launched) {
            handled = true;
         }
      }

      this.lastClickTime = System.currentTimeMillis();
      return handled;
   }

   /**
    * Attributes x, y, w and h are required: a missing or malformed value logs an error and returns
    * false before any children are read. The other attributes are optional, and a bad value keeps
    * the constructor default.
    */
   public final boolean init(AppConfig host, XmlPullParser parser, int screenletId) {
      this.host = host;
      this.screenletId = screenletId;

      try {
         this.posX = TagMatcher.parseDimension(parser.getAttributeValue(null, "x"), AppConfig.screenWidth);
         this.initialX = this.posX;
      } catch (Exception ex) {
         Log.e("OSLW2.4.0", "Screenlet.init() attribute x missing or format error.");
         return false;
      }

      try {
         this.posY = TagMatcher.parseDimension(parser.getAttributeValue(null, "y"), AppConfig.screenHeight);
         this.initialY = this.posY;
      } catch (Exception ex) {
         Log.e("OSLW2.4.0", "Screenlet.init() attribute y missing or format error.");
         return false;
      }

      try {
         this.width = TagMatcher.parseDimension(parser.getAttributeValue(null, "w"), AppConfig.screenWidth);
         this.initialWidth = this.width;
      } catch (Exception ex) {
         Log.e("OSLW2.4.0", "Screenlet.init() attribute w missing or format error.");
         return false;
      }

      try {
         this.height = TagMatcher.parseDimension(parser.getAttributeValue(null, "h"), AppConfig.screenHeight);
         this.initialHeight = this.height;
      } catch (Exception ex) {
         Log.e("OSLW2.4.0", "Screenlet.init() attribute h missing or format error.");
         return false;
      }

      try {
         this.speed.x = TagMatcher.parseDimension(parser.getAttributeValue(null, "sx"), AppConfig.screenWidth);
      } catch (Exception ex) {
         ;
      }

      try {
         this.speed.y = TagMatcher.parseDimension(parser.getAttributeValue(null, "sy"), AppConfig.screenHeight);
      } catch (Exception ex) {
         ;
      }

      try {
         this.wrapAround = "1".equals(parser.getAttributeValue(null, "sw"));
      } catch (Exception ex) {
         ;
      }

      try {
         this.bounce = "1".equals(parser.getAttributeValue(null, "ss"));
      } catch (Exception ex) {
         ;
      }

      try {
         this.customPosition.x = TagMatcher.parseDimension(parser.getAttributeValue(null, "px"), AppConfig.screenWidth);
      } catch (Exception ex) {
         ;
      }

      try {
         this.customPosition.y = TagMatcher.parseDimension(parser.getAttributeValue(null, "py"), AppConfig.screenHeight);
      } catch (Exception ex) {
         ;
      }

      try {
         this.shortcutComponent = parser.getAttributeValue(null, "sc");
      } catch (Exception ex) {
         ;
      }

      try {
         this.filtered = "1".equals(parser.getAttributeValue(null, "cf"));
      } catch (Exception ex) {
         ;
      }

      try {
         this.rotation = Integer.parseInt(parser.getAttributeValue(null, "rt"));
      } catch (Exception ex) {
         ;
      }

      try {
         this.spinRate = Integer.parseInt(parser.getAttributeValue(null, "sr"));
      } catch (Exception ex) {
         ;
      }

      // "snd" must be "name,priority,volume", for example "tap,1,0.8"; another part count is
      // ignored, and a parse failure clears the name so no sound plays.
      String sound;
      if((sound = parser.getAttributeValue(null, "snd")) != null && sound.length() > 0) {
         String[] parts;
         if((parts = sound.split(",")).length == 3) {
            try {
               this.soundName = parts[0];
               this.soundPriority = Integer.parseInt(parts[1]);
               this.soundVolume = Float.parseFloat(parts[2]);
            } catch (Exception ex) {
               this.soundName = null;
            }
         }
      }

      // Scaling happens after parsing, and the initial values are stored again afterward so that
      // `resize` works from scaled sizes.
      this.posX = (int)((float)this.posX * AppConfig.scale);
      this.posY = (int)((float)this.posY * AppConfig.scale);
      this.width = (int)((float)this.width * AppConfig.scale);
      this.height = (int)((float)this.height * AppConfig.scale);
      this.initialX = this.posX;
      this.initialY = this.posY;
      this.initialWidth = this.width;
      this.initialHeight = this.height;
      // Only positive values are scaled, so an unset -1 stays -1; a custom coordinate of 0 stays 0
      // either way.
      if(this.customPosition.x > 0) {
         this.customPosition.x = (int)((float)this.customPosition.x * AppConfig.scale);
      }

      if(this.customPosition.y > 0) {
         this.customPosition.y = (int)((float)this.customPosition.y * AppConfig.scale);
      }

      this.lastX = (double)this.posX;
      this.lastY = (double)this.posY;

      // read child components until this screenlet's closing tag or the end of the document
      while(true) {
         int eventType;
         try {
            eventType = parser.next();
         } catch (Exception ex) {
            return false;
         }

         String tagName = parser.getName();
         if(eventType != XmlPullParser.END_TAG || !tagName.equalsIgnoreCase(this.name)) {
            if(eventType != XmlPullParser.END_DOCUMENT) {
               // After one component fails, `enabled` is false, and later children are still
               // consumed up to the closing tag but no longer passed to `initComponent`.
               if(this.enabled && eventType == XmlPullParser.START_TAG) {
                  try {
                     this.enabled = this.initComponent(tagName, parser);
                  } catch (Exception ex) {
                     ex.printStackTrace();
                     this.enabled = false;
                  }

                  if(!this.enabled) {
                     Log.e("OSLW2.4.0", "Screenlet.init() component <" + tagName + "> init fail");
                  }
               }

               continue;
            }

            // Reaching the end of the document before this element's closing tag disables the
            // layer; `onInit` still runs on this path.
            this.enabled = false;
         }

         this.onInit();
         return this.enabled;
      }
   }

   /**
    * Handles one child start tag; returning false disables the whole layer and stops further
    * component setup.
    */
   public abstract boolean initComponent(String tagName, XmlPullParser parser);

   /**
    * Returns the first component with the given type, or null.
    */
   public final LayerItem getComponentById(int type) {
      if(this.components != null) {
         for(int index = 0; index < this.components.size(); ++index) {
            if(type == ((LayerItem)this.components.get(index)).getType()) {
               return (LayerItem)this.components.get(index);
            }
         }
      }

      return null;
   }

   /**
    * Fade example with `maxAlpha` 255 and `fadeSpeed` 50, starting at 255 and rising: 305 clamps
    * to 255 and turns down, then 205, 155 … 5, then -45 clamps to 0 and turns up. The spin angle
    * resets to 0 on reaching ±360.
    */
   public void update() {
      if(this.fadeSpeed != 0) {
         this.currentAlpha += this.fadeSpeed * this.fadeDirection;
         if(this.currentAlpha > this.maxAlpha) {
            this.currentAlpha = this.maxAlpha;
            this.fadeDirection = -1;
         } else if(this.currentAlpha < 0) {
            this.currentAlpha = 0;
            this.fadeDirection = 1;
         }
      }

      if(this.spinRate != 0) {
         this.angle += this.spinRate;
         if(this.angle >= 360 || this.angle <= -360) {
            this.angle = 0;
         }
      }

      if(this.isMoving()) {
         if(!this.wrapAround) {
            // Non-wrapping movement uses the speed's magnitude with `dirX`/`dirY`. With `bounce`,
            // touching any edge flips both directions. Otherwise each axis is pointed away from
            // the edge it touched.
            this.posX += this.dirX * Math.abs(this.speed.x);
            this.posY += this.dirY * Math.abs(this.speed.y);
            if(this.bounce) {
               if(this.posX <= 0 || this.posX + this.width >= AppConfig.screenWidth || this.posY <= 0 || this.posY + this.height >= AppConfig.screenHeight) {
                  this.dirX *= -1;
                  this.dirY *= -1;
               }
            } else {
               if(this.posX <= 0) {
                  this.dirX = 1;
               } else if(this.posX + this.width >= AppConfig.screenWidth) {
                  this.dirX = -1;
               }

               if(this.posY <= 0) {
                  this.dirY = 1;
               } else if(this.posY + this.height >= AppConfig.screenHeight) {
                  this.dirY = -1;
               }
            }
         } else {
            this.posX += this.speed.x;
            this.posY += this.speed.y;
            if(this.bounce) {
               // Requires an exact match; `computeBouncePoints` derives `endPoint` by stepping
               // from the position with this same speed, so the layer lands on it.
               if(this.posX == this.endPoint.x && this.posY == this.endPoint.y) {
                  this.posX = this.startPoint.x;
                  this.posY = this.startPoint.y;
               }
            } else {
               // Without bounce, a layer that is fully off one side reappears just outside the
               // opposite side.
               if(this.posX + this.width < 0) {
                  this.posX = AppConfig.screenWidth;
               } else if(this.posX > AppConfig.screenWidth) {
                  this.posX = 0 - this.width;
               }

               if(this.posY + this.height < 0) {
                  this.posY = AppConfig.screenHeight;
               } else if(this.posY > AppConfig.screenHeight) {
                  this.posY = 0 - this.height;
               }
            }
         }
      }

   }

   public final void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public boolean onPress(int x, int y) {
      return false;
   }

   /**
    * Returns null when there are no components or the index is past the end.
    */
   public final LayerItem getComponent(int index) {
      return this.components != null && index < this.components.size()?(LayerItem)this.components.get(index):null;
   }

   public void onStop() {
   }

   public final void setCustomPosition(int x, int y) {
      this.customPosition.x = x;
      this.customPosition.y = y;
   }

   public final void setTint(int tint) {
      this.tint = tint;
   }

   public final void setBasePosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public boolean onShake() {
      if(this.isSoundOff(4)) {
         return false;
      } else {
         this.playSound();
         return true;
      }
   }

   /**
    * Used only for moving, wrap-and-bounce layers. It steps forward by speed until the layer is
    * fully off screen to get `endPoint`, and backward to get `startPoint`. Example: width 50,
    * screen 480, posX 100, speed (10,0) gives endPoint.x 490 and startPoint.x -60, because at -50
    * the right edge is still at 0.
    */
   public void computeBouncePoints() {
      if(this.isMoving() && this.wrapAround && this.bounce) {
         // step forward until the layer leaves the screen
         int stepX = this.speed.x;
         int stepY = this.speed.y;
         int x = this.posX;
         int y = this.posY;

         do {
            x += stepX;
            y += stepY;
         } while(this.width + x >= 0 && x <= AppConfig.screenWidth && this.height + y >= 0 && y <= AppConfig.screenHeight);

         this.endPoint.x = x;
         this.endPoint.y = y;
         // step backward until the layer leaves the screen
         int backX = this.speed.x * -1;
         int backY = this.speed.y * -1;
         int startX = this.posX;
         int startY = this.posY;

         do {
            startX += backX;
            startY += backY;
         } while(this.width + startX >= 0 && startX <= AppConfig.screenWidth && this.height + startY >= 0 && startY <= AppConfig.screenHeight);

         this.startPoint.x = startX;
         this.startPoint.y = startY;
      }

   }

   public final void setRotation(int rotation) {
      this.rotation = rotation;
   }

   /**
    * The base position always moves. The custom position moves only when set and when both results
    * stay >= 0, so a move can never make it read as unset.
    */
   public final void moveBy(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
      if(this.customPosition.x >= 0 && this.customPosition.y >= 0) {
         int customX = this.customPosition.x + dx;
         int customY = this.customPosition.y + dy;
         if(customX >= 0 && customY >= 0) {
            this.customPosition.x += dx;
            this.customPosition.y += dy;
         }
      }

   }

   /**
    * Also resets the current alpha, so a running fade restarts from the new peak.
    */
   public final void setMaxAlpha(int alpha) {
      this.maxAlpha = alpha;
      this.currentAlpha = alpha;
   }

   /**
    * Grows by dw/dh and shifts by half the change to keep the center: width 100 with dw 20 becomes
    * 120, posX moves by -10, and rects scale by 1.2. Unlike `resize`, it scales the current rects,
    * does not clamp the position or update `scale`, and rejects only sizes larger than the screen.
    */
   public final boolean resizeBy(int dw, int dh) {
      int newWidth = this.width + dw;
      int newHeight = this.height + dh;
      int newX = this.posX - (int)((float)dw / 2.0F);
      int newY = this.posY - (int)((float)dh / 2.0F);
      float scaleX = (float)newWidth / (float)this.width;
      float scaleY = (float)newHeight / (float)this.height;
      if(newWidth <= AppConfig.screenWidth && newHeight <= AppConfig.screenHeight) {
         this.width = newWidth;
         this.height = newHeight;
         this.posX = newX;
         this.posY = newY;
         if(this.enabled && this.components != null) {
            for(int index = 0; index < this.components.size(); ++index) {
               LayerItem item;
               Rect rect = (item = (LayerItem)this.components.get(index)).getRect();
               rect.left = (int)((float)rect.left * scaleX);
               rect.top = (int)((float)rect.top * scaleY);
               rect.right = (int)((float)rect.right * scaleX);
               rect.bottom = (int)((float)rect.bottom * scaleY);
               item.setRect(rect);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void setFadeSpeed(int speed) {
      this.fadeSpeed = speed;
   }

   public final AppConfig getHost() {
      return this.host;
   }

   public final void setSpeedX(int x) {
      this.speed.x = x;
   }

   public final String getName() {
      return this.name;
   }

   public final void setSpeedY(int y) {
      this.speed.y = y;
   }

   public final int getComponentCount() {
      return this.components != null?this.components.size():0;
   }

   public final void setSpinRate(int spinRate) {
      this.spinRate = spinRate;
   }

   /**
    * Screen-space bounds; a set custom position replaces the offset base position.
    */
   public final Rect getBounds() {
      int left = this.posX + AppConfig.offsetX;
      int top = this.posY + AppConfig.offsetY;
      int right = this.posX + this.width + AppConfig.offsetX;
      int bottom = this.posY + this.height + AppConfig.offsetY;
      if(this.hasCustomPosition()) {
         left = this.customPosition.x;
         top = this.customPosition.y;
         right = this.customPosition.x + this.width;
         bottom = this.customPosition.y + this.height;
      }

      return new Rect(left, top, right, bottom);
   }

   public final String getShortcut() {
      return this.shortcutComponent;
   }

   public final int getTint() {
      return this.tint;
   }

   public final int getMaxAlpha() {
      return this.maxAlpha;
   }

   public final float getScale() {
      return this.scale;
   }

   public final int getRotation() {
      return this.rotation;
   }

   /**
    * Same size as `getBounds` but without offsets or custom position.
    */
   public final Rect getBaseRect() {
      return new Rect(this.posX, this.posY, this.posX + this.width, this.posY + this.height);
   }

   public final int getFadeSpeed() {
      return this.fadeSpeed;
   }

   /**
    * Turns the current screen position into a custom position, which then overrides the base
    * position when drawing.
    */
   public final void syncPosition() {
      this.customPosition.x = this.posX + AppConfig.offsetX;
      this.customPosition.y = this.posY + AppConfig.offsetY;
   }

   /**
    * Inverse of `syncPosition`: converts the custom position back into base coordinates and marks
    * it unset.
    */
   public final void resetPosition() {
      if(this.customPosition.x >= 0 && this.customPosition.y >= 0) {
         this.posX = this.customPosition.x - AppConfig.offsetX;
         this.posY = this.customPosition.y - AppConfig.offsetY;
         this.customPosition.y = -1;
         this.customPosition.x = -1;
      }

   }

   public final boolean hasCustomPosition() {
      return this.customPosition.x >= 0 && this.customPosition.y >= 0;
   }

   public final boolean isMoving() {
      return this.speed.x != 0 || this.speed.y != 0;
   }

   public final Point getCustomPosition() {
      return this.customPosition;
   }

   /**
    * Reports true only once `AppConfig.loadStarted` is set, whatever the "cf" attribute said.
    */
   public final boolean isFiltered() {
      return AppConfig.loadStarted && this.filtered;
   }

   public final boolean isHidden() {
      return this.hidden;
   }

   public final Point getSpeed() {
      return this.speed;
   }
}
