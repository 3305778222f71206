/*
 * Dialog button listener with an empty onClick, so its button causes no action of its own when
 * clicked.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class DialogIgnoreClickListener implements DialogInterface.OnClickListener {
	
	private OSLWDetail detail;

	DialogIgnoreClickListener(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void onClick(DialogInterface dialog, int which) {
	}
}
