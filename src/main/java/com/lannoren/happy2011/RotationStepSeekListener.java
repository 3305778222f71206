/*
 * Ties a seek bar to the selected layer's horizontal speed, centered on progress 50.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class RotationStepSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	RotationStepSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// While the selected layer is locked, the bar snaps back to 50 and the speed is left
			// alone; calling setProgress(50) again at 50 changes nothing.
			if (preview.engine.isSelectedLocked()) {
				seekBar.setProgress(50);
				return;
			}
			// For example, progress 70 gives a speed of 20 and progress 30 gives -20.
			preview.engine.setSelectedSpeedX(progress - 50);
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
