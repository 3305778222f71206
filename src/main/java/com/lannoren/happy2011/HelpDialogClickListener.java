package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener used to trigger the help dialog of the settings preview activity.
 */

/*package*/ final class HelpDialogClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	/*package*/ HelpDialogClickListener(OSLWPreview preview)
	{
		this.preview = preview;
	}

	@Override
	public final void onClick(View view) 
	{
		// Requests managed dialog id 0 from the preview activity.
		this.preview.showDialog(0);
	}

}
