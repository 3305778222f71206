/*
 * Dialog button handler that submits an empty string as the detail screen's input, clearing what
 * was entered.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class ClearInputClickListener implements DialogInterface.OnClickListener {
	
	private OSLWDetail detail;

	ClearInputClickListener(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void onClick(DialogInterface dialog, int which) {
		detail.submitInput("");
	}
}
