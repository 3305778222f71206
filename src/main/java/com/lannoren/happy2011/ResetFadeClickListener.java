/*
 * Button handler that sets the preview's fade slider progress back to 0.
 */
package com.lannoren.happy2011;

import android.view.View;

final class ResetFadeClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	ResetFadeClickListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	
	@Override
	public final void onClick(View v) {
		//reset fade to 0
		preview.fadeSlider.setProgress(0);
	}
}
