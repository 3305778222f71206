/*
 * Click handler that calls `OSLWPubStore.registerMenu` for its store, then opens the context menu
 * on that store's `menuButton`.
 */
package com.lannoren.happy2011;

import android.view.View;

final class ContextMenuClickListener implements View.OnClickListener {
   private OSLWPubStore store;

   ContextMenuClickListener(OSLWPubStore store) {
      this.store = store;
   }

   @Override
   public final void onClick(View view) {
      OSLWPubStore.registerMenu(this.store);
      this.store.menuButton.showContextMenu();
   }
}
