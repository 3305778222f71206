/*
 * Ties a seek bar to the green byte of the selected layer's color filter and leaves the alpha, red
 * and blue bytes as they are.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class GreenSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	GreenSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			final int newColor;
			// If the color slider sits at 0, it is raised to 128 before the green byte is written.
			if (preview.colorSlider.getProgress() == 0)
				preview.colorSlider.setProgress(128);
			// Progress moves into bits 8..15, so 0xFF123456 with progress 0x80 becomes 0xFF128056.
			int g = progress << 8;
			int rgb = preview.engine.getSelectedColorFilter();
			rgb &= ~0xff00;
			newColor = (rgb | g);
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
