/*
 * Ties a seek bar to the alpha byte of the selected layer's color filter and keeps the filter's
 * red, green and blue bytes as they are.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class AlphaChannelListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	AlphaChannelListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			final int newColor;
			
			// Progress is meant to be 0..255 so that it fills only the top byte; for example, 128
			// becomes 0x80000000.
			int a = progress << 24;
			int rgb = preview.engine.getSelectedColorFilter();
			// The old alpha is cleared first so that none of its bits survive the OR.
			rgb &= 0xffffff;
			newColor = (a | rgb);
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
