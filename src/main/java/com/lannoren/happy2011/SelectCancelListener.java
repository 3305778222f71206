/*
 * Marks the select activity's listing as cancelled when the user cancels its progress dialog.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class SelectCancelListener implements DialogInterface.OnCancelListener {
	
	private OSLWSelectActivity activity;

	SelectCancelListener(OSLWSelectActivity activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.cancelled = true;
	}
}
