/*
 * Ties a seek bar to the number of preview desktops, updates the label next to it and redraws the
 * preview.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class DeskCountSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	DeskCountSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			preview.deskLabel.setText(preview.getString(R.string.deskscreen) + (progress+2));
			// Progress 0 means 2 desktops, so progress 3 stores and shows 5.
			OSLWPreview.desktopCount = (progress+2); // at least 2 desktops
			// Both offsets go back to 0 whenever the count changes, and only then is the preview
			// refreshed.
			AppConfig.offsetX = AppConfig.offsetY = 0;
			preview.refresh();
		}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) 
		{
		}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) 
		{
		}
};
