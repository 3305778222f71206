package com.lannoren.happy2011;

import android.content.DialogInterface;

/*
 * Click listener used to close the application selection activity,
 * after dismissing the dialog and importing the selection.
 */

/*package*/ final class DismissFinishClickListener implements DialogInterface.OnClickListener
{
	private OSLWSelectActivity activity;
	
	/*package*/ DismissFinishClickListener(OSLWSelectActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// The selection is imported before finish(), while the activity is still running.
		dialog.dismiss();
		this.activity.importSelection();
		this.activity.finish();
	}
	
}
