/*
 * Runs once the launcher apps are loaded. It closes the progress dialog, adopts launcherApps as
 * resolveList and builds a label array with "none" in row 0. The row matching the element's
 * current shortcut is preselected, and the dialog's choice and buttons go to listener classes
 * bound to this runnable.
 */
package com.lannoren.happy2011;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Shows the app choice for the selected element's shortcut, once the launcher apps are loaded.
 * Row 0 is "none"; the element's current app is checked.
 */
final class ShortcutDialogRunnable implements Runnable {
  OSLWPreview preview;

  ShortcutDialogRunnable(final OSLWPreview activity) {
    preview = activity;
  }
  @Override
  public final void run() {
    if (preview.progressDialog != null) {
      preview.progressDialog.dismiss();
    }
    preview.resolveList = preview.launcherApps;
    PackageManager pm = preview.getPackageManager();
    String current = preview.engine.getSelectedShortcut();
    // The array has one more slot than the list, so row r maps back to resolveList index r-1; for
    // example, the third app is row 3.
    CharSequence[] labels = new CharSequence[preview.resolveList.size() + 1];
    labels[0] = preview.getString(R.string.editor_noshortcut);
    // Stays 0 ("none") when the element has no shortcut or its app is not in the list. If two
    // entries match, the later one wins.
    preview.selectedResolveIndex = 0;
    for (int i = 0; i < preview.resolveList.size(); i++) {
      ResolveInfo resolve = (ResolveInfo) preview.resolveList.get(i);
      labels[i + 1] = resolve.loadLabel(pm);
      // A shortcut is stored as "package:activity", the same key OSLWSelectActivity writes.
      if ((resolve.activityInfo.packageName + ":" + resolve.activityInfo.name).equals(current)) {
        preview.selectedResolveIndex = i + 1;
      }
    }
    new AlertDialog.Builder(preview).setIcon(R.drawable.shortcut).setTitle(R.string.help_shortcut_title)
        .setSingleChoiceItems(labels, preview.selectedResolveIndex, new SelectionClickListener(this))
        .setPositiveButton(android.R.string.ok, new ResolveAppClickListener(this))
        .setNegativeButton(android.R.string.cancel, new ClearQueueClickListener(this)).show();
  }
}
