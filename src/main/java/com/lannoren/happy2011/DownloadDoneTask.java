/*
 * Reports the end of a package download on the detail screen. A network error or failed download
 * shows a warning alert; otherwise the checksum in n.txt under the cache directory is verified,
 * and on a match the package is unpacked into a fresh internal folder and the screen switches to
 * its installed view. Every path that does not return early ends in finishDownload.
 */
package com.lannoren.happy2011;

import android.view.View;
import android.widget.Toast;

import java.io.File;

//Below OSLW archive download completed notification runnable

final class DownloadDoneTask implements Runnable {
	
	private OSLWDetail detail;

	DownloadDoneTask(OSLWDetail detail) {
		this.detail = detail;
	}

	public final void run() {
		// A destroyed screen gets no UI work at all, finishDownload included.
		if (detail.destroyed)
			return;
		// The network error is checked first, so it wins when downloadFailed is also set.
		if (detail.networkError)
			TagMatcher.showAlert(detail, detail.getString(R.string.warning), R.drawable.warning, detail.getString(R.string.neterr));
		else if (detail.downloadFailed) 
			TagMatcher.showAlert(detail, detail.getString(R.string.warning), R.drawable.warning, detail.getString(R.string.downloadfail));
		else {
			//access ok
			String md5sum = TagMatcher.readFirstLine(AppConfig.cacheDir + "/n.txt");
			if (detail.verifyMd5(md5sum)) {
				String packName = detail.extras.getString("lwpkey");
				TagMatcher.logDebug("OSLWDetail.downloadDone(): unpacking lwp " + packName);
				String targetFolder = AppConfig.lwpInternalDir + "/" + packName;
				String lwpPathName = AppConfig.lwpDir + "/" + packName;
				File folder = new File(targetFolder);
				// An earlier copy is removed first so stale files are not mixed with the new
				// unpack.
				if (folder.exists())
					TagMatcher.deleteDirectory(folder, true); 
				folder.mkdirs();
				TagMatcher.installFromFile(lwpPathName, targetFolder);
				detail.installed = true;
				detail.installedView.setVisibility(View.VISIBLE);
				detail.downloadView.setVisibility(View.GONE);
				TagMatcher.startUrlTask(packName);
				Toast.makeText(detail, R.string.saveok, Toast.LENGTH_LONG).show(); //save OK
			}
			else
				Toast.makeText(detail, R.string.savefail, Toast.LENGTH_LONG).show(); //toast: savefailed!
		}
		detail.finishDownload();
	}
}
