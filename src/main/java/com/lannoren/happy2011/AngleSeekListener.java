/*
 * Turns a seek bar position into a rotation angle for the selected layer.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class AngleSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	AngleSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// Shifts progress by 180 and wraps negative results into 0..359: 180 gives 0, 270
			// gives 90, and 90 gives 270.
			int angle = progress >= 180 ? progress-180 : progress - 180 + 360;
			preview.engine.setSelectedRotation(angle);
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
