package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener of the pin panel buttons: pins, unpins, shows or hides
 * the selected element, then offers the opposite button.
 */
/*package*/ final class PinPanelClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	/*package*/ PinPanelClickListener(OSLWPreview preview)
	{
		this.preview = preview;
	}
	@Override
	public final void onClick(View v) 
	{
		View other;
		// Pin and unpin lock or unlock the selected element; any other button counts as hide or
		// show icons.
		if (v == this.preview.pinButton || v == this.preview.unpinButton) {
			this.preview.engine.setSelectedLocked(v == this.preview.pinButton);
			other = v == this.preview.pinButton ? this.preview.unpinButton : this.preview.pinButton;
		}
		else {
			this.preview.engine.setSelectedHidden(v == this.preview.hideIconsButton);
			other = v == this.preview.hideIconsButton ? this.preview.showIconsButton : this.preview.hideIconsButton;
		}
		// The pressed button disappears and its opposite appears, so each pair shows one button at
		// a time.
		v.setVisibility(View.GONE);
		other.setVisibility(View.VISIBLE);
		this.preview.refresh();
	}
}
