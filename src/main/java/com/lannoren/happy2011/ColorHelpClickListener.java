package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener used to display information about the color palette
 * settings inside the preview activity.
 */

/*package*/ final class ColorHelpClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	/*package*/ ColorHelpClickListener(OSLWPreview preview)
	{
		this.preview = preview;
	}

	@Override
	public final void onClick(View v) 
	{
		// only available when a component is selected
		if(this.preview.engine.getSelectedIndex() >= 0)
		{
			// Other panels are hidden first, so only the color panel stays visible.
			this.preview.hidePanels();
    		this.preview.highlightTab(this.preview.colorTab);
			this.preview.endAppChoice();
			this.preview.colorPanel.setVisibility(
				android.view.View.VISIBLE);
			// Read right after setting VISIBLE. Until the next layout pass getHeight() still
			// returns the last laid-out height.
			this.preview.panelHeight = 
				this.preview.colorPanel.getHeight();
			this.preview.showHelp(R.string.help_color_title, 
					R.string.help_color_text, R.drawable.color);
		}
		else
		{
			// With no selection (index below 0) no panel changes; only a warning is shown.
			TagMatcher.showAlert(this.preview, 
					this.preview.getString(R.string.warning), 
					R.drawable.warning, this.preview.getString(
					R.string.help_select_first));
		}
	}

}
