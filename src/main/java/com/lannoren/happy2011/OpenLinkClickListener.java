/*
 * Dialog button handler that launches the URL given at construction through ActionHelper from the
 * OSLWTabs instance; a null URL makes the click do nothing.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class OpenLinkClickListener implements DialogInterface.OnClickListener {
	
	private final String url;
	private DialogOwner owner;
	
	OpenLinkClickListener(DialogOwner owner, String aUrl) {
		this.owner = owner;
		this.url = aUrl;
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (url!=null) {
			ActionHelper.launch(OSLWTabs.getInstance(), url);
		}
	}
}
