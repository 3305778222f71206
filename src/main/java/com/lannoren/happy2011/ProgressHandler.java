/*
 * Handler that turns download progress messages into updates of the detail screen's progress
 * dialog; only messages whose data type is 1000 are acted on, others are ignored.
 */
package com.lannoren.happy2011;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {
	
	private OSLWDetail detail;

	ProgressHandler(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void handleMessage(Message msg) {
	    switch (msg.getData().getInt("type")) {
	            case 1000:
	            {
		            long total=msg.getData().getLong("total");
		            long current=msg.getData().getLong("current");
		            // Multiplies in long before the cast: current 512000 of total 1024000 gives
		            // 50. A total of 0 throws ArithmeticException.
		            int percent=(int) (100*current/total);
		           	detail.progressDialog.setMessage(detail.getString(R.string.saving) + " " + current + "/" + total);
		            detail.progressDialog.setProgress(percent);
		            // From 100 percent the message switches to the installing text.
		            if (percent>=100) {
		            	detail.progressDialog.setMessage(detail.getString( R.string.installing));
		            }
	            }
	            break;
	    }
	}
}
