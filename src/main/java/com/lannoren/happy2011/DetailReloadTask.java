/*
 * Runnable whose only action is to call reload on the detail screen it was built with.
 */
package com.lannoren.happy2011;

final class DetailReloadTask implements Runnable {
	
	private OSLWDetail detail;

	DetailReloadTask(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void run() {
		detail.reload();
	}
}
