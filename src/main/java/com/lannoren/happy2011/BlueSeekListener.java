/*
 * Ties a seek bar to the blue byte of the selected layer's color filter and leaves the alpha, red
 * and green bytes as they are.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class BlueSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	BlueSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			final int newColor;
			// If the color slider sits at 0, it is raised to 128 before the blue byte is written.
			if (preview.colorSlider.getProgress() == 0)
				preview.colorSlider.setProgress(128);
			int b = progress;
			int rgb = preview.engine.getSelectedColorFilter();
			// Only the low byte is cleared and replaced, so 0xFF123456 with progress 0x80 becomes
			// 0xFF123480.
			rgb &= ~0xff;
			newColor = (rgb | b);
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
