package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Listener for the close option of a PubStore dialog.
 */
final class FinishClickListener3 implements DialogInterface.OnClickListener {

  /** PubStore activity. */
  private OSLWPubStore store;
  
  /**
   * Close listener for a PubStore dialog.
   * @param activity PubStore screen
   */
  FinishClickListener3(final OSLWPubStore activity) {
    store = activity;
  }

 /**
  * Cleans up the store, closes it if it was opened with a request,
  * and switches to the first tab.
  * @param dialog Dialog
  * @param which Dialog button
  */
  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // Cleanup always runs first, whether or not the store then finishes.
    store.cleanUp();
    // A non-empty request id closes the store. A null or empty id leaves it open.
    if ((store.requestId != null) && 
        (store.requestId.length() > 0)) {
      store.finish();
    }
    
    // The tab host may be absent. When it exists, tab 0 is selected even if the store just
    // finished.
    OSLWTabs tabHost = OSLWTabs.getInstance();
    if (tabHost != null) {
      tabHost.selectTab(0);
    }    
  }
}
