/*
 * Runnable that handles a finished login on `OSLWPubStore`, first dismissing the progress dialog.
 * A null `loginResult` shows a network-error alert. A "loginrsp" of "0" saves the credentials,
 * rebuilds buttons, menus, resolution and the list, reloads the current page, loads an ad and
 * shows the resolution in a toast. Any other response shows a login-error toast and dialog 3.
 */
package com.lannoren.happy2011;

import android.widget.Toast;

final class LoginResultRunnable implements Runnable {
   private OSLWPubStore store;

   LoginResultRunnable(OSLWPubStore store) {
      this.store = store;
   }

   @Override
   public final void run() {
      this.store.progressDialog.dismiss();
      if(store.loginResult == null) {
         TagMatcher.showAlert(store, store.getString(R.string.warning), R.drawable.warning, store.getString(R.string.neterr));
      } else if("0".equals(store.loginResult.get("loginrsp"))) {
         // The user name is trimmed before saving, but the password is stored exactly as typed.
         String userName = store.userNameEdit.getText().toString().trim();
         store.userName = userName;
         store.password = store.passwordEdit.getText().toString();
         TagMatcher.saveUserInfo(store, userName, store.password);
         OSLWPubStore.initButtons(store);
         OSLWPubStore.initMenus(store);
         OSLWPubStore.initResolution(store);
         store.initListView();
         store.setListAdapter(store.listAdapter);
         // The adapter is marked logged in and cleared before reloading, so the list is refilled
         // from scratch for the current type and page.
         store.listAdapter.setLoggedIn(true);
         store.listAdapter.clear();
         store.listAdapter.reload();
         store.loadList(store.listType, store.listPage, store.listAdapter);
         store.updateTitle();
         store.adView.loadAd(new com.google.ads.AdRequest());
         Toast.makeText(store, (new StringBuilder(String.valueOf(store.getString(R.string.bymesize)))).append(" ").append(AppConfig.resolutionWidth).append("x").append(AppConfig.resolutionHeight).toString(), Toast.LENGTH_LONG).show();
      } else {
         Toast.makeText(store, R.string.loginerr, Toast.LENGTH_LONG).show();
         store.showDialog(3);
      }
   }
}
