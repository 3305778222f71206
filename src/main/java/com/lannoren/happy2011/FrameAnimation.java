/*
 * Shows one image frame at a time from frames read out of XML. initComponent builds the frames and
 * picks a random starting frame; update advances currentFrame once the shown frame's delay in
 * milliseconds has passed, wrapping to 0; draw renders only currentFrame while enabled.
 */
package com.lannoren.happy2011;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public final class FrameAnimation extends BaseLayer {
  
  private int currentFrame, frameCount;
  private long lastFrameTime;

  public FrameAnimation(String name) {
    super(name);
    frameCount = 0;
    currentFrame = 0;      
    lastFrameTime = 0L;
  }

  @Override
  public final void draw(Canvas canvas, Paint paint) {
    if (enabled) {      
      LayerItem mframe = getComponentById(currentFrame);      
      if (mframe != null) {          
          // DRAW
          drawComponent(mframe, canvas);
      }      
    }       
  }  

  @Override
  public final boolean initComponent(String name, XmlPullParser xpp) {
    try {
      if ("frame".equalsIgnoreCase(name)) {
        // The id is the number of frames added so far, so kept frames get ids 0, 1, 2 and so on; a
        // frame without an image is dropped and the next frame reuses its id.
        LayerItem frame = new LayerItem(this, frameCount, xpp);
        String delay = xpp.getAttributeValue(null, "delay");
        // A missing delay defaults to "0", which update parses as milliseconds.
        if (delay == null) delay = "0";
        frame.setProperty("delay", delay);
        if (frame.getImage() != null) {
          addComponent(frame);          
          frameCount++;
        }
        // produce a new random frame number
        currentFrame = TagMatcher.nextRandom(frameCount);
        // Returns true for every frame element, even one dropped for lacking an image.
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("OSLW2.4.0", "SLWallpaper.initComponent<" + name + "> expection: " + e.toString());
    }
    return false;
  }
  @Override
  public final void update() {        
    super.update();
    // ----------------------------------
    // (1) CALCULATE CURRENT FRAME NUMBER
    // ----------------------------------
    if (enabled) {
      LayerItem mframe = getComponentById(currentFrame);
      // A missing frame is skipped at once, wrapping back to 0 at frameCount.
      if (mframe == null) {
        currentFrame++;  
        if (currentFrame >= frameCount) currentFrame = 0;
      } else {        
        String delay = mframe.getProperty("delay");        
        // The first update only starts the clock; with delay "100", the frame changes on the first
        // later update more than 100 ms after it.
        if (lastFrameTime == 0L) {
          lastFrameTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastFrameTime > Integer.parseInt(delay)) {
            currentFrame++;  
            if (currentFrame >= frameCount) { 
              currentFrame = 0;              
            }             
            mframe = getComponentById(currentFrame);
            lastFrameTime = System.currentTimeMillis();            
        }
      }
    }        
  }     
}
