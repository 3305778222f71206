/*
 * Sets the selected layer's spin rate to the slider's distance from OSLWPreview.spinRateCenter, so
 * the center gives 0, positions below it give negative rates and positions above give positive
 * ones.
 */
package com.lannoren.happy2011;

import android.widget.SeekBar;

final class RadiusSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private OSLWPreview preview;
	
	RadiusSeekListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		preview.engine.setSelectedSpinRate(progress - OSLWPreview.spinRateCenter);
		
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
	
};
