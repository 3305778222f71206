/*
 * Dismisses the dialog, sets the settings screen's cropping flag and then starts image picking;
 * the flag is set before pickImage is called.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class CropOnClickListener implements DialogInterface.OnClickListener
{
	private OSLWSettingsBackground background;
	CropOnClickListener (final OSLWSettingsBackground _background)
	{
		background = _background;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
		background.cropping=true;
		OSLWSettingsBackground.pickImage(background);
	}
}
