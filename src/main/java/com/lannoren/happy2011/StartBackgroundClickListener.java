/*
 * Dialog button handler that runs detail.loginTask on a new thread named MagentoBackground and
 * shows an indeterminate, cancelable wait dialog, stored in detail.waitDialog for LoginResultTask
 * to dismiss.
 */
package com.lannoren.happy2011;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class StartBackgroundClickListener implements DialogInterface.OnClickListener {
	
	private OSLWDetail detail;

	StartBackgroundClickListener(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void onClick(DialogInterface dialog, int which) {
		//this is the launch Magento access thread
		(new Thread(null, detail.loginTask, "MagentoBackground")).start();
        detail.waitDialog = ProgressDialog.show(detail, null, detail.getString(R.string.accessos), true, true);
	}
}
