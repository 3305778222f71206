/*
 * Dialog button handler that calls finish on the activity it was built with, whichever button was
 * clicked.
 */
package com.lannoren.happy2011;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener
{
	private DialogTask task;
	final private Activity activity;

	@Override
	public final void onClick (final DialogInterface dialog, final int whichButton) 
	{
		activity.finish();
	}

	FinishOnClickListener(DialogTask _task, Activity _activity) 
	{
		task = _task;
		activity = _activity;
	}
	
}
