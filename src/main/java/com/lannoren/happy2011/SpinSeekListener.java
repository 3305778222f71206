/*
 * Ties a seek bar to the selected layer's vertical speed, centered on progress 50.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class SpinSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	SpinSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// While the selected layer is locked, the bar snaps back to 50 and the speed is left
			// alone.
			if (preview.engine.isSelectedLocked()) {
				seekBar.setProgress(50);
				return;
			}
			// For example, progress 80 gives a speed of 30 and progress 20 gives -30.
			preview.engine.setSelectedSpeedY(progress - 50);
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
