/*
 * Dialog button handler that publishes using the store's saved title and text plus the options the
 * store reports now; which button was pressed is ignored.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

/*
 * Click listener used to trigger publish action.
 */

/*package*/ final class OptionClickListener implements DialogInterface.OnClickListener
{	
	private OSLWPubStore store;
	
	/*package*/ OptionClickListener(OSLWPubStore store)
	{
		this.store = store;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) 
	{
		this.store.publish(this.store.publishTitle, this.store.publishText, this.store.getPublishOptions());
	}

}
