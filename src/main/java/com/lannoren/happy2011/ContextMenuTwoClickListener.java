package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener used to open the account menu.
 */

/*package*/ final class ContextMenuTwoClickListener implements View.OnClickListener 
{
	private OSLWPubStore store;

	/*package*/ ContextMenuTwoClickListener(OSLWPubStore store)
	{
		this.store = store;
	}

	@Override
	public final void onClick(View v) 
	{
		// Opens whatever context menu accountMenuView is set up with.
		this.store.accountMenuView.showContextMenu();
	}
}
