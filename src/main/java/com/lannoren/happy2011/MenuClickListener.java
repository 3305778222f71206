package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener used to open the menu inside the preview activity.
 */

/*package*/ final class MenuClickListener implements View.OnClickListener 
{
	private OSLWPreview preview;
	
	/*package*/ MenuClickListener(OSLWPreview preview)
	{
		this.preview = preview;
	}

	@Override
	public final void onClick(View v) 
	{
		// Delegates entirely to openMenu(); the clicked view is unused.
		this.preview.openMenu();
	}
}
