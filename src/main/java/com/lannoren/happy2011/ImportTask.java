/*
 * Runnable that flags the tabs screen to finish when an instance exists, tracks an OPEN usage
 * event for the given source, and then hands the progress dialog and activity to a DialogTask.
 */
package com.lannoren.happy2011;

import android.app.Activity;
import android.app.ProgressDialog;

final class ImportTask implements Runnable
{
	final private String source;
	final private Activity activity;
	final private ProgressDialog dialog;
	
	ImportTask (final String _source, Activity _activity, ProgressDialog _dialog)
	{
		source = _source;
		activity = _activity;
		dialog = _dialog;
	}

	@Override
	public final void run () 
	{
		if (OSLWTabs.getInstance() != null)
			OSLWTabs.finishRequested = true;
		AnalyticsTracker.trackEvent("LWP_USAGE","OPEN", source, 0);
		// The DialogTask goes through runOnUiThread, so its dialog work runs on the activity's UI
		// thread whichever thread runs this method.
		activity.runOnUiThread(new DialogTask(this, dialog, activity));
	}
	
}
