package com.lannoren.happy2011;

import android.content.DialogInterface;

/*
 * Click listener used to reload the selection of the
 * application selection activity.
 */

/*package*/ final class ReloadSelectClickListener implements DialogInterface.OnClickListener
{
	private OSLWSelectActivity activity;
	
	/*package*/ ReloadSelectClickListener(OSLWSelectActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// Reloads whichever dialog button was pressed. The dialog is not dismissed here.
		this.activity.reloadSelection();
	}
	
}
