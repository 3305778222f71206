/*
 * Dialog button handler whose onClick does nothing, so the click has no effect beyond the dialog's
 * own default handling.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class NoopDialogListener implements DialogInterface.OnClickListener
{
	private OSLWPubStore store;
	
	NoopDialogListener (final OSLWPubStore _store)
	{
		store = _store;
	}
	
	@Override
	public final void onClick (final DialogInterface dialog, final int whichButton) 
	{
	}
}
