package com.lannoren.happy2011;

/*
 * Runnable used to populate the installed applications list.
 */

/*package*/ final class AppListRunnable implements Runnable
{
	private OSLWSelectActivity activity;
	
	/*package*/ AppListRunnable(OSLWSelectActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() 
	{
		TagMatcher.logDebug("listing app...");
		// The app list is built once and reused. Later runs only show it again.
		if(this.activity.appList == null)
			this.activity.appList = TagMatcher.getLauncherApps(this.activity);
		// List display touches views, so it is posted to the UI thread.
		this.activity.runOnUiThread(this.activity.showListRunnable);
	}
	
}
