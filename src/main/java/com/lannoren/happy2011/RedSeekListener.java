/*
 * Ties a seek bar to the red byte of the selected layer's color filter and leaves the alpha, green
 * and blue bytes as they are.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class RedSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	RedSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			final int newColor;
			// If the color slider sits at 0, it is raised to 128 before the red byte is written.
			if (preview.colorSlider.getProgress() == 0)
				preview.colorSlider.setProgress (128);
			// Progress moves into bits 16..23, so 0xFF123456 with progress 0x80 becomes
			// 0xFF803456.
			int r = progress << 16;
			int rgb = preview.engine.getSelectedColorFilter();
			rgb &= ~0xff0000;
			newColor = (rgb | r);
			preview.engine.setSelectedColorFilter(newColor);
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
