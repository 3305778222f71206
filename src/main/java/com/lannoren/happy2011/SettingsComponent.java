/*
 * A layer that accepts only dial (type 0) and cover (type 1) tags and returns false for any other
 * tag. Any press routed to it starts the settings activity. onPress ignores the coordinates and
 * always returns true, reporting the press as consumed.
 */
package com.lannoren.happy2011;

import android.content.Intent;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

// a button on the wallpaper: a tap opens the settings
public final class SettingsComponent extends BaseLayer {
    private String[] componentNames = new String[]{"dial", "cover"};

    public SettingsComponent(String name) {
        super(name);
    }

    @Override
    public final boolean onPress(int x, int y) {
        Intent intent = new Intent(this.host.getContext(), OSLWSettings.class);
        // The host context need not be an activity, and starting an activity from a context that
        // is not an activity requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.host.getContext().startActivity(intent);
        return true;
    }

    @Override
    public final boolean initComponent(String tagName, XmlPullParser parser) {
        try {
            int type;
            if((type = TagMatcher.indexOfIgnoreCase(tagName, this.componentNames)) >= 0) {
                this.addComponent(new LayerItem(this, type, parser));
                return true;
            }
        } catch (Exception ex) {
            Log.e("OSLW2.4.0", "SLController.initComponent() <" + tagName + "> exception: " + ex.toString());
        }

        return false;
    }
}
