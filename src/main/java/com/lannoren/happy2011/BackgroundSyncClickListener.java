package com.lannoren.happy2011;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/*
 * Click listener used to start the store's background task
 * and show a progress dialog.
 */

/*package*/ final class BackgroundSyncClickListener implements DialogInterface.OnClickListener 
{
	private OSLWPubStore store;

	/*package*/ BackgroundSyncClickListener(OSLWPubStore store)
	{
		this.store = store;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) 
	{
		// loginTask runs on its own thread named MagentoBackground.
		Thread t = new Thread (null, this.store.loginTask, "MagentoBackground");
        t.start();
        // Shown after the thread starts, so the task may already be running. Indeterminate and
        // cancelable by the user.
        this.store.progressDialog = ProgressDialog.show(this.store, null,
	            this.store.getString(R.string.accessos), true, true);                
	}

}
