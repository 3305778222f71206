/*
 * Ties a seek bar to the selected layer's scale, with progress 50 meaning the natural size.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	ScaleSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// Each step away from 50 adds 0.02: progress 50 gives 1.0, 0 gives 0.0 and 100 gives
			// 2.0.
			preview.engine.setSelectedScale(1f + ((progress - 50) * 0.02f));	
		}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) 
		{
		}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) 
		{
		}
}
