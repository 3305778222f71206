/*
 * Makes a check box the preview's animation switch: each toggle copies the checked state into the
 * preview's animate flag and then redraws the preview.
 */
package com.lannoren.happy2011;

import android.widget.CompoundButton;

final class ActiveCheckListener implements CompoundButton.OnCheckedChangeListener
{
	private OSLWPreview preview;
	
	ActiveCheckListener (final OSLWPreview _view)
	{
		preview = _view;
	}
	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) 
		{
			preview.animate = isChecked;
			preview.refresh();
			
		}
	
};
