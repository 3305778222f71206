/*
 * Dialog button handler that submits the current text of the detail screen's inputEdit field
 * through submitInput.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class SubmitInputClickListener implements DialogInterface.OnClickListener {
	
	private OSLWDetail detail;

	SubmitInputClickListener(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void onClick(DialogInterface dialog, int which) {
		detail.submitInput(detail.inputEdit.getText().toString());
	}
}
