/*
 * Dialog button listener whose onClick does nothing, leaving the button without any action from
 * this class.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class DialogNeutralClickListener implements DialogInterface.OnClickListener {
	
	private OSLWDetail detail;

	DialogNeutralClickListener(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void onClick(DialogInterface dialog, int which) {
	}
}
