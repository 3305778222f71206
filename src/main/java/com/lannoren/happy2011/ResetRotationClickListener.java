/*
 * Button handler that puts speedXSlider at 50; a listener that subtracts 50, such as
 * RotationStepSeekListener, turns this into 0.
 */
package com.lannoren.happy2011;

import android.view.View;

final class ResetRotationClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	ResetRotationClickListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onClick(View v) {
		//reset rotation to 0
		preview.speedXSlider.setProgress(50);
	}
}
