/*
 * Click handler for the animate button: with an element selected it hides other panels, shows the
 * animate panel, activates the engine's elements, highlights the button and animation view, stores
 * the panel height and shows the animate help; with no selection it only warns.
 */
package com.lannoren.happy2011;

import android.view.View;

final class HelpAnimateClickListener implements View.OnClickListener {
	private OSLWPreview preview;
	
	HelpAnimateClickListener(OSLWPreview preview) {
		this.preview = preview;
	}

	public final void onClick(View v) {			
		if (preview.engine.getSelectedIndex() >= 0) {
			preview.hidePanels();
			preview.highlight(preview.animateButton);
			preview.refreshLayout();
			preview.animatePanel.setVisibility(View.VISIBLE);
			preview.engine.setElementsActive(true);
			preview.highlight(preview.animationView);
			preview.panelHeight = preview.animatePanel.getHeight();
			preview.showHelp(R.string.help_animate_title, R.string.help_animate_text, R.drawable.animate);
		}
		else
			TagMatcher.showAlert(preview, preview.getString( R.string.warning), R.drawable.warning, preview.getString(R.string.help_select_first));				
	}
}
