/*
 * Opens a color picker when a preference is clicked, passing the settings screen twice, the key
 * own_background_color_val and the current AppConfig.ownBackgroundColor.
 */
package com.lannoren.happy2011;

import android.preference.Preference;

final class ColorPickClickListener implements Preference.OnPreferenceClickListener
{
	private OSLWSettingsBackground background;
	ColorPickClickListener(final OSLWSettingsBackground _background)
	{
		background = _background;
	}
	
	@Override
	public final boolean onPreferenceClick(Preference preference) 
	{
		//call color picker here
		new ColorPickerDialog (background, 
				background,
				"own_background_color_val", AppConfig.ownBackgroundColor).show();
		// Returning true tells the preference framework that the click was handled.
		return true;
	}
}
