/*
 * Saves the chosen app as a shortcut and closes the choice. Index 0 saves an empty component;
 * index n saves resolveList entry n - 1 as package:activity, so index 1 maps to
 * resolveList.get(0).
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;

final class ResolveAppClickListener implements
		DialogInterface.OnClickListener {

	private ShortcutDialogRunnable owner;

	ResolveAppClickListener(ShortcutDialogRunnable owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String component = "";
		if (owner.preview.selectedResolveIndex > 0) {
			ResolveInfo resolve = (ResolveInfo) owner.preview.resolveList
					.get(owner.preview.selectedResolveIndex - 1);
			component = resolve.activityInfo.packageName + ":"
					+ resolve.activityInfo.name;
		}
		owner.preview.saveShortcut(component);
		owner.preview.closeAppChoice();
	}

}
