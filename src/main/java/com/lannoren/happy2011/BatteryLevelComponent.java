/*
 * Draws a battery gauge from items declared in layout XML. initComponent turns each element into a
 * LayerItem whose type is its index in componentNames, stores digit bitmap paths by key, and
 * numbers levelimage elements from 6 upward. onInit registers a battery broadcast receiver and
 * pre-sizes the digit bitmaps, and onStop unregisters it. draw reads batteryLevel, the digit
 * strings and drawMode, which this class never writes, to choose what to paint.
 */
package com.lannoren.happy2011;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public final class BatteryLevelComponent extends BaseLayer {
	
    /**
     * Position here is the item type used by draw: 0 dial, 1 to 3 the hundreds, tens and ones
     * digits, 4 leveltextpercent, 5 cover; level images take 6 upward.
     */
    private String[] componentNames = { "dial", "leveltext100", "leveltext10", "leveltext1", "leveltextpercent", "cover" };

	int rawLevel;
	int levelScale;
	int pluggedState;
    /**
     * Largest width and height over the three digit items, used to size every cached digit bitmap
     * alike.
     */
    private int maxWidth;
	private int maxHeight;

    public BatteryLevelComponent(String name) {
        super(name);
    }

	//cumulative image levels
    private int levelImageCount=0;
    /**
     * Index of the level image shown in drawMode 2, cycling from 0 to levelImageCount - 1.
     */
    private int levelFrame=0;
   	int batteryLevel;
   	private long lastFrameTime=0;
    /**
     * These strings are also the keys into bitmaps, so each digit shown needs a bitmap element
     * with that key.
     */
    String onesDigit="0";
    String tensDigit="0";
    String hundredsDigit="0";
	int drawMode;
	private BroadcastReceiver batteryReceiver;
    private Hashtable bitmaps = new Hashtable();

    /**
     * Hides a leading zero: a "0" is skipped when batteryLevel is at most threshold and showzero
     * is not "1". At level 7 the tens "0" is hidden (7 <= 10); at level 100 it is drawn (100 >
     * 10).
     */
    private void drawDigit(LayerItem layerItem, Canvas canvas, String digit, int threshold) {
        if ("0".equalsIgnoreCase(digit) && !("1".equalsIgnoreCase(layerItem.getAttribute("showzero"))) && this.batteryLevel <= threshold) {
            return;
        }
        layerItem.setDrawable(host.getImageCache().getDrawable((String) this.bitmaps.get(digit)));
        drawComponent(layerItem, canvas);
    }

    @Override
    public final void onInit() {
    	//this is used to be able to catch battery level changes
        this.batteryReceiver = new BatteryChangeReceiver(this);
        // BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state soon after
        // registering.
        IntentFilter batteryLevelFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        host.getContext().registerReceiver(this.batteryReceiver, batteryLevelFilter);
        //preload bitmaps
        for (int i = 0; i < 10; i++) {
            String path = (String) this.bitmaps.get(String.valueOf(i));
            if (path != null) {
            	getHost().getImageCache().setSize(path, this.maxWidth, this.maxHeight);
            }
        }
    }
    
	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (!enabled)
			return;
		LayerItem layerItem;
		int componentCount = getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            layerItem = getComponent(i);
            switch (layerItem.getType()) {
                case 0:
                case 4:
                case 5:
                    drawComponent(layerItem, canvas);
                    break;
                case 1:
                    drawDigit(layerItem, canvas, this.hundredsDigit, 100);
                    break;
                case 2:
                    drawDigit(layerItem, canvas, this.tensDigit, 10);
                    break;
                case 3:
                    drawDigit(layerItem, canvas, this.onesDigit, 1);
                    break;
                default:
                    int layerId = layerItem.getType();
                    // Animated mode: the frame advances at most once per 500 ms and only the level
                    // image with type 6 plus levelFrame is drawn; with three images, types 6, 7, 8
                    // show in turn.
                    if (this.drawMode == 2) {
                        if (System.currentTimeMillis() - this.lastFrameTime > 500) {
                            this.levelFrame++;
                            if (this.levelFrame >= this.levelImageCount) {
                                this.levelFrame = 0;
                            }
                            this.lastFrameTime = System.currentTimeMillis();
                        }
                        if (layerId == this.componentNames.length + this.levelFrame) {
                            drawComponent(layerItem, canvas);
                            break;
                        }
                        break;
                    } else if (layerId < this.componentNames.length || layerId >= this.componentNames.length + levelImageCount) {
                        break;
                    } else {
                        int min = Integer.parseInt(layerItem.getAttribute("min"));
                        int max = Integer.parseInt(layerItem.getAttribute("max"));
                        if (min <= this.batteryLevel && this.batteryLevel <= max) {
                            drawComponent(layerItem, canvas);
                            break;
                        }
                    }
            }
        }
	}

	@Override
	public final boolean initComponent(String eleName, XmlPullParser parser) {
        try {
            // A duplicate key overwrites the earlier path; a missing key or bmp attribute makes
            // Hashtable throw, which is caught and returns false.
            if ("bitmap".equalsIgnoreCase(eleName)) {
                String key = parser.getAttributeValue(null, "key");
                String path = parser.getAttributeValue(null, "bmp");
                this.bitmaps.put(key, path);
                return true;
            }
            int eleType = TagMatcher.indexOfIgnoreCase(eleName, this.componentNames);
            if (eleType >= 0) {
                LayerItem layerItem = new LayerItem(this, eleType, parser);
                addComponent(layerItem);
                if (eleType == 3 || eleType == 2 || eleType == 1) {
                    if (layerItem.getWidth() > this.maxWidth) {
                        this.maxWidth = layerItem.getWidth();
                    }
                    if (layerItem.getHeight() > this.maxHeight) {
                        this.maxHeight = layerItem.getHeight();
                    }
                }
                return true;
            } else if (!"levelimage".equalsIgnoreCase(eleName)) {
                return false;
            } else {
                // Each levelimage takes the next free type, so XML order sets animation order: the
                // third gets 6 + 2 = 8.
                addComponent(new LayerItem(this, this.componentNames.length + this.levelImageCount, parser));
                this.levelImageCount++;
                return true;
            }
        } catch (Exception e) {
            Log.e("OSLW2.4.0", "SLBatteryLevel.initComponent <" + eleName + "> exception:" + e.toString());
            return false;
        }
	}

    @Override
    public final void onStop() {
        // unregisterReceiver throws if the receiver is not registered; that exception is ignored.
        super.onStop();
        if (this.batteryReceiver != null) {
            try {
                host.getContext().unregisterReceiver(this.batteryReceiver);
            } catch (Exception e) {
            }
        }
    }
}
