/*
 * Button handler that moves the spin rate slider to OSLWPreview.spinRateCenter, the position whose
 * offset from the center is 0.
 */
package com.lannoren.happy2011;

import android.view.View;

final class ResetRadiusClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	ResetRadiusClickListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onClick(View v) {
		//reset radius to 0
		preview.spinRateSlider.setProgress(OSLWPreview.spinRateCenter);
		
	}
}
