/*
 * Dialog button handler that returns at once and leaves the click to the dialog's default
 * handling.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class QuitCancelListener implements DialogInterface.OnClickListener
{
	private OSLWTabs tabs;
	
	QuitCancelListener(final OSLWTabs _tabs)
	{
		tabs = _tabs;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		return;
	}
}
