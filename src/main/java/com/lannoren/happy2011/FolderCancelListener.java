/*
 * Cancel listener that passes the folder screen to OSLWSelectPhotoFolder.cancelScan whenever its
 * dialog is cancelled.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class FolderCancelListener implements DialogInterface.OnCancelListener {
	
	private OSLWSelectPhotoFolder folder;

	FolderCancelListener(OSLWSelectPhotoFolder folder) {
		this.folder = folder;
	}

	public final void onCancel(DialogInterface dialog) {
		OSLWSelectPhotoFolder.cancelScan(folder);
	}
}
