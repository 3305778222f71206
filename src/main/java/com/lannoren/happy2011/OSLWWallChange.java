/*
 * Receives broadcasts and ignores each one; onReceive takes no action.
 */
package com.lannoren.happy2011;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OSLWWallChange extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
