/*
 * Runnable that calls `OSLWPubStore.fillList` on its store when run.
 */
package com.lannoren.happy2011;

final class StoreRefreshRunnable implements Runnable {
   private OSLWPubStore store;

   StoreRefreshRunnable(OSLWPubStore store) {
      this.store = store;
   }

   @Override
   public final void run() {
      OSLWPubStore.fillList(this.store);
   }
}
