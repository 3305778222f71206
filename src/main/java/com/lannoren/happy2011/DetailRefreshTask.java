/*
 * Runnable whose only action is to call refresh on the detail screen it was built with.
 */
package com.lannoren.happy2011;

final class DetailRefreshTask implements Runnable {
	
	private OSLWDetail detail;

	DetailRefreshTask(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void run() {
		detail.refresh();        				
	}
}
