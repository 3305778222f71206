/*
 * Opens the pin panel for the component selected in the preview engine, showing help and the
 * buttons that match its current state; without a selection it shows a warning instead.
 */
package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener used to display information about the
 * pin settings inside the preview activity.
 */

/*package*/ final class PinHelpClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	/*package*/ PinHelpClickListener(OSLWPreview preview)
	{
		this.preview = preview;
	}

	@Override
	public final void onClick(View view) 
	{
		// only available when a component is selected
		if(this.preview.engine.getSelectedIndex() >= 0)
		{
			// Hiding every panel first leaves the pin panel as the only one shown.
			this.preview.hidePanels();
    		this.preview.highlightTab(this.preview.pinTab);
			this.preview.endAppChoice();
			
			// switch between "Show icons" and "Hide icons"
			if(!this.preview.engine.isSelectedHidden())
			{
				// A visible item offers only hiding; a hidden one only showing.
				this.preview.showIconsButton.setVisibility(
					android.view.View.GONE);
				this.preview.hideIconsButton.setVisibility(
					android.view.View.VISIBLE);
			}
			else
			{
				this.preview.hideIconsButton.setVisibility(
					android.view.View.GONE);
				this.preview.showIconsButton.setVisibility(
					android.view.View.VISIBLE);
			}
			// show current pin state
			if(this.preview.engine.isSelectedLocked())
			{
				// A locked item offers only unpinning; an unlocked one only pinning.
				this.preview.unpinButton.setVisibility(
					android.view.View.VISIBLE);
				this.preview.pinButton.setVisibility(
					android.view.View.GONE);
			}
			else
			{
				this.preview.pinButton.setVisibility(
					android.view.View.VISIBLE);
				this.preview.unpinButton.setVisibility(
					android.view.View.GONE);
			}
			this.preview.pinPanel.setVisibility(
				android.view.View.VISIBLE);
			// Records the pin panel's height in the preview's shared panelHeight field, the same
			// step the colour help listener takes for its panel.
			this.preview.panelHeight = 
				this.preview.pinPanel.getHeight();
			this.preview.showHelp(R.string.help_pin_title, 
					R.string.help_pin_text, R.drawable.view);					
		}
		else
		{
			TagMatcher.showAlert(this.preview, 
					this.preview.getString(R.string.warning), 
					R.drawable.warning, this.preview.getString(
					R.string.help_select_first));
		}
	}

}
