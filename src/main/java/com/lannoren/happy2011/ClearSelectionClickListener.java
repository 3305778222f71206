/*
 * Click handler that forces a full rescan: nulling the static scannedFolders makes
 * PhotoFolderScanTask read storage again instead of only re-marking selections.
 */
package com.lannoren.happy2011;

import android.view.View;

final class ClearSelectionClickListener implements View.OnClickListener {
	private OSLWSelectPhotoFolder folder;

	ClearSelectionClickListener(OSLWSelectPhotoFolder folder) {
		this.folder = folder;
	}

	public final void onClick(View v){
		OSLWSelectPhotoFolder.scannedFolders = null;
		folder.adapter.clear();
		folder.startScan();
	}
}
