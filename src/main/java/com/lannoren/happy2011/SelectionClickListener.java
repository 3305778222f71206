/*
 * Stores the index of the tapped dialog item in selectedResolveIndex, where
 * ResolveAppClickListener reads it when saving.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

final class SelectionClickListener implements
		DialogInterface.OnClickListener {

	private ShortcutDialogRunnable owner;

	SelectionClickListener(ShortcutDialogRunnable owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.preview.selectedResolveIndex = which;
	}

}
