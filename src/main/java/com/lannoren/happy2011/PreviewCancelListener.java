/*
 * Forwards a dialog cancel, such as a back press, to OSLWPreview.handleCancel along with the
 * preview this listener was built for.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class PreviewCancelListener implements DialogInterface.OnCancelListener
{
	private OSLWPreview preview;
	
	PreviewCancelListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		OSLWPreview.handleCancel(preview);
		
	}
}
