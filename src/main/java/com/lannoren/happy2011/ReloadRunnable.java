/*
 * Runnable that simply calls reload on the ReloadHost it was given.
 */
package com.lannoren.happy2011;

final class ReloadRunnable implements Runnable {
	private ReloadHost host;
	
	ReloadRunnable(ReloadHost h) {
		host = h;
	}

	public final void run() {
        host.reload();
	}
}
