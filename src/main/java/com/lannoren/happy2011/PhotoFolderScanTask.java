/*
 * Builds the folder list for the photo-folder picker, or refreshes its marks. When the static
 * scannedFolders is null it reads every image from an ImageSource rooted at external storage,
 * grouping consecutive images with the same parent into PhotoFolder entries holding the image
 * count and newest file; otherwise it only re-marks the cached entries. Selection comes from
 * AppConfig.photoFolder, a newline-separated path list. The list is then filled on the UI thread;
 * any exception only dismisses the progress dialog.
 */
package com.lannoren.happy2011;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

final class PhotoFolderScanTask implements Runnable {
	
	final OSLWSelectPhotoFolder folder;

	PhotoFolderScanTask(OSLWSelectPhotoFolder folder) {
		this.folder = folder;
	}

	public final void run(){
		try {
			if (folder.scannedFolders == null) {
				folder.selectedPaths = new Vector<String>();
				String[] prevList = AppConfig.photoFolder.split("\n");
				for (int i=0; i<prevList.length; i++)
					folder.selectedPaths.add(prevList[i]);
				folder.scannedFolders = new ArrayList<PhotoFolder>();
				String rootfolder = Environment.getExternalStorageDirectory().getAbsolutePath();
				ImageSource imgsource = new ImageSource(folder, rootfolder, true, -1);
				int picCount = imgsource.getImageCount();
				folder.progressDialog.setMax(picCount);
				String latestPath = "", startFolder = "";
				long latestModified = 0;
				int count = 0;
				for (int i=0; i<picCount; i++) {
					// A cancel stops reading at once, so the group still open is not added.
					if (folder.cancelled)
						break;

					folder.progressDialog.setProgress(i);

					//get next image
					String imageUrl = imgsource.getNextImageUrl();
					if (imageUrl != null) {
						File f = new File(imageUrl);
						String parentPath = f.getParent();
						if (startFolder.length() > 0) {
							// Groups close on a change of parent, so images must arrive folder by
							// folder: a/1, a/2, b/1 closes a with count 2 and opens b.
							if (!parentPath.equals(startFolder)) {
								//new folder, close previous
								PhotoFolder pf = new PhotoFolder(startFolder, count, latestModified, latestPath);
								pf.setSelected(folder.selectedPaths.contains(startFolder));
								folder.scannedFolders.add(pf);
								//open new
								latestModified = 0;
								count = 0;
								latestPath="";
								startFolder = parentPath;	
							}
						}
						else
							startFolder = parentPath;

						count++;
						// latestModified 0 marks a fresh group, so its first image is always taken
						// until a newer file replaces it.
						if (latestModified == 0 || f.lastModified() > latestModified) {
							latestModified = f.lastModified();
							latestPath = f.getAbsolutePath();
						}

						// The last index closes the still-open group, which no later parent change
						// would do.
						if (i+1 == picCount) {
							//end, close folder
							PhotoFolder pf = new PhotoFolder(startFolder, count, latestModified, latestPath);
							pf.setSelected(folder.selectedPaths.contains(startFolder));
							folder.scannedFolders.add(pf);
						}

					}
				}//for
				imgsource.close();
			}//if (first ever call)
			else {
			  String[] prevList = null;
			  Vector<String> selectedPaths = new Vector<String>();
				// A null or empty setting leaves every cached folder unselected.
				if (AppConfig.photoFolder != null && AppConfig.photoFolder.length() > 0)
                    prevList = AppConfig.photoFolder.split("\n");
				if (prevList != null) {
	                for (int i = 0; i < prevList.length; i++) {
	                    selectedPaths.add(prevList[i]);
	                }
				}
				for (int i = 0; i < folder.scannedFolders.size(); i++) {
					PhotoFolder pf = (PhotoFolder) folder.scannedFolders.get(i);
					pf.setSelected(selectedPaths.contains(pf.getName()));
				}
			}
			//fill up the list
			folder.runOnUiThread(new ListFillRunnable(this));
		} catch (Exception e) {
			folder.progressDialog.dismiss();
		}
	}
	
}
