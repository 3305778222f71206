package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener used to reload the store list.
 */

/*package*/ final class ReloadStoreClickListener implements View.OnClickListener
{
	private OSLWPubStore store;
	
	/*package*/ ReloadStoreClickListener(OSLWPubStore store)
	{
		this.store = store;
	}

	@Override
	public final void onClick(View view) 
	{
		// Reloads the store list on every click; the clicked view is ignored.
		this.store.reloadStore();
	}
}
