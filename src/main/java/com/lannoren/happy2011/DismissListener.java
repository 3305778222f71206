/*
 * Dialog button handler that dismisses the dialog whose button was clicked and does nothing else.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener
{
	private OSLWMyStore store;

	DismissListener(final OSLWMyStore _store)
	{
		store = _store;
	}

	@Override
	public final void onClick (final DialogInterface dialog, final int whichButton) 
	{
		dialog.dismiss();
	}
}
