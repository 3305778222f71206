/*
 * Button handler that sets the scale slider to 50, which ScaleSeekListener's formula maps to a
 * scale of 1.0.
 */
package com.lannoren.happy2011;

import android.view.View;

final class ResetScaleClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	ResetScaleClickListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onClick(View v) {
		//reset scale to 1.0
		preview.scaleSlider.setProgress(50);		
	}
}
