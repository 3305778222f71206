/*
 * Handles a login reply on the detail screen: closes the wait dialog, warns of a network error
 * when no reply map arrived, saves the typed username and password when loginrsp is "0", and
 * otherwise shows a failure toast and reopens dialog 3.
 */
package com.lannoren.happy2011;

import android.widget.Toast;

//Below OSLW login response notification runnable

final class LoginResultTask implements Runnable {
	
	private OSLWDetail detail;

	LoginResultTask(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void run() {
		if (detail.destroyed)
			return;
		detail.waitDialog.dismiss();
		if (detail.loginResult == null)
			TagMatcher.showAlert(detail, detail.getString(R.string.warning), R.drawable.warning, detail.getString(R.string.neterr));
		else {
			//access ok
			if ("0".equals(detail.loginResult.get("loginrsp"))) {
				String username = detail.usernameEdit.getText().toString(); 
				String password = detail.passwordEdit.getText().toString();
				TagMatcher.saveUserInfo(detail, username, password);
			}
			else {
				Toast.makeText(detail, R.string.loginerr, Toast.LENGTH_LONG).show(); //toast: login failed!
				detail.showDialog(3);
			}
		}
	}
}
