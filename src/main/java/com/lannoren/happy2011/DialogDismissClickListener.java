/*
 * Dialog button listener whose onClick body is empty; pressing the button runs no code from this
 * class.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {
	
	private OSLWDetail detail;

	DialogDismissClickListener(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void onClick(DialogInterface dialog, int which) {
	}
}
