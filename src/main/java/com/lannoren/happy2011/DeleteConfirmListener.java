/*
 * Handles confirmation of the delete dialog for the package in store.selectedLwp, which the
 * long-press listener sets. It deletes the package's files and unpacked folder, removes its entry
 * from the list file and rewrites that file. If the package was the default, the first remaining
 * listed package becomes the default, and the store list is then reloaded.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

final class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    private OSLWMyStore store;

    DeleteConfirmListener(final OSLWMyStore _store)
    {
        store = _store;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton)
    {
        String lwp = store.selectedLwp;
        // the archive, its preview, its saved settings and its unpacked folder
        new File(AppConfig.lwpDir + "/" + lwp).delete();
        new File(AppConfig.lwpDir + "/" + lwp + ".p").delete();
        new File(AppConfig.modDir + "/" + lwp).delete();
        TagMatcher.deleteDirectory(new File(AppConfig.lwpInternalDir + "/" + lwp), true);
        // and its line in the list
        Properties list = TagMatcher.loadPropertiesFile(AppConfig.listFile);
        list.remove(lwp);
        try {
            // A write failure is only logged, because the files are already gone at this point.
            FileOutputStream out = new FileOutputStream(AppConfig.listFile);
            list.store(out, null);
            out.close();
        } catch (Exception e) {
            TagMatcher.logDebug("OSLWMyStore.delete(): " + e.toString());
        }
        // the current wallpaper goes on to a package still listed
        if (lwp.equals(TagMatcher.readFirstLine(AppConfig.defaultFile)) && !list.isEmpty())
            TagMatcher.writeTextFile(AppConfig.defaultFile, (String) list.keys().nextElement());
        // The reload comes after the list file is written, so the adapter reads the updated list.
        store.adapter.loadWallpapers();
    }
}
