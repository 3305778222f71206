/*
 * Builds one full-size gradient fill from "color" and "direction" tags. initComponent collects
 * colors in order along with an orientation, and onInit, only when the layer is enabled, turns
 * them into a GradientDrawable held by a single LayerItem.
 */
package com.lannoren.happy2011;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public final class GradientLayer extends BaseLayer {

	private GradientDrawable gradient;
	private Vector colors;
	private Orientation orientation = Orientation.LEFT_RIGHT;

    public GradientLayer(String name) {
        super(name);
    	colors = new Vector();
    }

    @Override
    public final void onInit() {
    	if (this.enabled) {
    		// Pads the list to two entries: no colors gives black to black, and one color gives a
    		// flat fill of it.
    		if (colors.size() == 0) {
    			colors.add(new Integer(0));
    			colors.add(new Integer(0));
    		} else if  (colors.size() == 1) {
    			colors.add(colors.get(0));
    		}
	       	int[] rgba = new int[colors.size()];
	       	int ind = 0;
	       	while (ind < colors.size()) {
	           	// Forces full opacity; for example 0x336699 becomes 0xff336699.
	           	rgba[ind] = ((Integer) colors.get(ind)).intValue() | 0xff000000;
	       		ind++;
	       	}
	       	gradient = new GradientDrawable(orientation, rgba);
	       	gradient.setSize(width, height);
	       	this.addComponent(new LayerItem(this, 0, gradient, 0, 0, width, height));
    	}
    }

    @Override
    public final boolean initComponent(String name, XmlPullParser parser) {
		if ("color".equalsIgnoreCase(name)) {
        	String v = parser.getAttributeValue(null, "value");
        	// Integer.decode accepts "0x", "#" or decimal forms.
        	colors.add(Integer.decode(v));
        	return true;
    	} else if ("direction".equalsIgnoreCase(name)) {
        	String v = parser.getAttributeValue(null, "value");
    		if ("l_r".equalsIgnoreCase(v)) {
    			orientation = Orientation.LEFT_RIGHT;
    		} else if ("t_b".equalsIgnoreCase(v)) {
    			orientation = Orientation.TOP_BOTTOM;
    		} else if ("tr_bl".equalsIgnoreCase(v)) {
    			orientation = Orientation.TR_BL;
    		} else if ("tl_br".equalsIgnoreCase(v)){
    			orientation = Orientation.TL_BR;
    		}
    		// Unknown values keep the previous orientation, which starts as left to right.
    		return true;
    	}
    	return false;
    }

}
