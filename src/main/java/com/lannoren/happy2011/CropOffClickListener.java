/*
 * Dismisses the dialog, clears the settings screen's cropping flag and then starts image picking;
 * the flag is set before pickImage is called.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class CropOffClickListener implements DialogInterface.OnClickListener
{
	private OSLWSettingsBackground background;
	CropOffClickListener (final OSLWSettingsBackground _background)
	{
		background = _background;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
		background.cropping=false;
		OSLWSettingsBackground.pickImage(background);
	}
}
