package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Clear queue click listener
 */
final class ClearQueueClickListener implements
		DialogInterface.OnClickListener {

	/** Reference to the owner class */
	private ShortcutDialogRunnable owner;

	/**
	 * Constructor
	 * 
	 * @param owner
	 *            Reference to the owner class
	 */
	ClearQueueClickListener(ShortcutDialogRunnable owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only closes the app choice; unlike ResolveAppClickListener, nothing is saved here.
		owner.preview.closeAppChoice();
	}

}
