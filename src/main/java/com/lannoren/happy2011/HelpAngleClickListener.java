/*
 * Click handler for the angle button: with an element selected it hides other panels, highlights
 * the button, shows the angle panel, stores its height in panelHeight and shows the angle help;
 * with no selection (index below 0) it only shows a warning.
 */
package com.lannoren.happy2011;

import android.view.View;

final class HelpAngleClickListener implements View.OnClickListener {
	private OSLWPreview preview;
	
	HelpAngleClickListener(OSLWPreview preview) {
		this.preview = preview;
	}

	public final void onClick(View v) {
		if (preview.engine.getSelectedIndex() >= 0) {
			preview.hidePanels();
			preview.highlight(preview.angleButton);
			preview.refreshLayout();
			preview.anglePanel.setVisibility(View.VISIBLE);
			preview.panelHeight = preview.anglePanel.getHeight();
			preview.showHelp(R.string.help_angle_title, R.string.help_angle_text, R.drawable.angle);
		}
		else
			TagMatcher.showAlert(preview, preview.getString( R.string.warning), R.drawable.warning, preview.getString(R.string.help_select_first));				
	}
}
