package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener used to open the screen-size menu.
 */

/*package*/ final class ContextMenuOneClickListener implements View.OnClickListener 
{
	private OSLWPubStore store;

	/*package*/ ContextMenuOneClickListener(OSLWPubStore store)
	{
		this.store = store;
	}

	@Override
	public final void onClick(View v) 
	{
		// Opens whatever context menu sortMenuView is set up with.
		this.store.sortMenuView.showContextMenu();
	}

}
