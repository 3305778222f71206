/*
 * Preference click handler that asks the settings screen to show its crop dialog and returns true
 * to mark the click as handled.
 */
package com.lannoren.happy2011;

import android.preference.Preference;

final class ImagePickClickListener implements Preference.OnPreferenceClickListener
{
	private OSLWSettingsBackground background;
	
	ImagePickClickListener (final OSLWSettingsBackground _background)
	{
		background = _background;
	}
	
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		background.showCropDialog(background);
		return true;
	}
}
