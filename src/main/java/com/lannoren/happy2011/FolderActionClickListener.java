/*
 * Click handler that passes the folder screen to OSLWSelectPhotoFolder.finishSelection to complete
 * the folder choice.
 */
package com.lannoren.happy2011;

import android.view.View;

final class FolderActionClickListener implements View.OnClickListener {
	
	private OSLWSelectPhotoFolder folder;

	FolderActionClickListener(OSLWSelectPhotoFolder folder) {
		this.folder = folder;
	}

	public final void onClick(View v){
		OSLWSelectPhotoFolder.finishSelection(folder);
	}
}
