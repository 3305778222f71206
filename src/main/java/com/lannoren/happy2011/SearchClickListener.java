package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener used to open the search of the store.
 */

/*package*/ final class SearchClickListener implements View.OnClickListener
{
	private OSLWPubStore store;

	/*package*/ SearchClickListener(OSLWPubStore store)
	{
		this.store = store;
	}

	@Override
	public final void onClick(View v) 
	{
		// The same standard search request the device search key triggers.
		this.store.onSearchRequested();
	}
	
}
