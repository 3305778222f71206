/*
 * Dialog button listener with an empty onClick, so a click on its button triggers no action of its
 * own.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class DialogCloseClickListener implements DialogInterface.OnClickListener {
	
	private OSLWDetail detail;

	DialogCloseClickListener(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void onClick(DialogInterface dialog, int which) {
	}
}
