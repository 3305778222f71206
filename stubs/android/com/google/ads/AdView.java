/*
 * Stand-in for the AdMob SDK's AdView (com.google.ads), which no registry here serves.
 * It is a plain empty view: it shows no ad and makes no network call.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /**
     * Ignores the ad unit and size attributes the SDK view reads.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
