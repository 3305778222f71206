package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener forwarding to the preview's panel-close handler.
 */

/*package*/ final class UpdatePreviewClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	/*package*/ UpdatePreviewClickListener(OSLWPreview preview)
	{
		// Same forwarding as the other preview buttons: only onPanelClose() is called.
		this.preview = preview;
	}

	@Override
	public final void onClick(View v) 
	{
		this.preview.onPanelClose();
	}

}
