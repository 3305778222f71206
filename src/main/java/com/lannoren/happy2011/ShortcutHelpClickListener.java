package com.lannoren.happy2011;

import android.view.View;

/*
 * Click listener used to display information about the 
 * shortcut configuration options inside the preview activity.
 */

/*package*/ final class ShortcutHelpClickListener implements View.OnClickListener
{
	private OSLWPreview preview;
	
	/*package*/ ShortcutHelpClickListener(OSLWPreview preview)
	{
		this.preview = preview;
	}

	@Override
	public final void onClick(View view) 
	{
		// Unlike the color and pin help, no panel is hidden or shown here; only the tab and help
		// change.
		if(this.preview.engine.getSelectedIndex() >= 0)
		{
    		this.preview.highlightTab(this.preview.shortcutTab);
			this.preview.endAppChoice();
			this.preview.showHelp(R.string.help_shortcut_title, 
					R.string.help_shortcut_text, R.drawable.shortcut);					
		}
		else
		{
			// With no selection (index below 0), only a warning is shown.
			TagMatcher.showAlert(this.preview, 
					this.preview.getString(R.string.warning), 
					R.drawable.warning, this.preview.getString(
					R.string.help_select_first));
		}
	}

}
