/*
 * On confirm, asks the ActivityManager to restart this app's package by its name and then finishes
 * the tabs activity.
 */
package com.lannoren.happy2011;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;

final class QuitConfirmListener implements DialogInterface.OnClickListener
{
	private OSLWTabs tabs;
	
	QuitConfirmListener(final OSLWTabs _tabs)
	{
		tabs = _tabs;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		ActivityManager am = (ActivityManager)tabs.getSystemService(Context.ACTIVITY_SERVICE);
        am.restartPackage(tabs.getApplicationContext().getPackageName());
        tabs.finish();
	}
}
