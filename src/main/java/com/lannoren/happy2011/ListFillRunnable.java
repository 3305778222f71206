/*
 * Finishes a folder scan. It dismisses the owner's progress dialog, then either finishes the owner
 * if the scan was cancelled or copies the static scannedFolders list into its adapter.
 */
package com.lannoren.happy2011;

/**
 * List filling runnable
 */
final class ListFillRunnable implements Runnable {

	/** Reference to the owner class */
	private PhotoFolderScanTask owner;

	/**
	 * Constructor
	 * 
	 * @param owner
	 *            Reference to the owner class
	 */
	ListFillRunnable(PhotoFolderScanTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		int folderSize;
		// The dialog is dismissed in every case, before the cancelled check.
		owner.folder.progressDialog.dismiss();
		if (owner.folder.cancelled) {
			owner.folder.finish();
		} else if (OSLWSelectPhotoFolder.scannedFolders != null
				&& OSLWSelectPhotoFolder.scannedFolders.size() > 0) {
			owner.folder.adapter.notifyDataSetChanged();
			folderSize = OSLWSelectPhotoFolder.scannedFolders.size();
			// Each folder is appended after any entries already in the adapter; a null or empty
			// result leaves the adapter unchanged.
			for (int i = 0; i < folderSize; i++) {
				owner.folder.adapter.add(OSLWSelectPhotoFolder.scannedFolders
						.get(i));
			}
			owner.folder.adapter.notifyDataSetChanged();
		}
	}

}
