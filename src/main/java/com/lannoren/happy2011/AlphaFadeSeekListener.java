/*
 * Passes the seek bar's raw progress to the engine as the selected layer's fade speed, with no
 * scaling; the touch-tracking callbacks do nothing.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class AlphaFadeSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	AlphaFadeSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			preview.engine.setSelectedFadeSpeed(progress);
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
