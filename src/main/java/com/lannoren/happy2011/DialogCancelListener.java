/*
 * Cancel listener that forwards any cancellation of its dialog to onDialogCancelled on the held
 * detail screen.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	
	private OSLWDetail detail;

	DialogCancelListener(OSLWDetail detail) {
        this.detail = detail;
	}

	public final void onCancel(DialogInterface dialog) {
		detail.onDialogCancelled();		
	}
}
