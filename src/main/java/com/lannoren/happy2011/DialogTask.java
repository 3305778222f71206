package com.lannoren.happy2011;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;

// Finishes an import on the UI thread: the LWP, now in oslw.default, becomes the wallpaper
final class DialogTask implements Runnable
{
    private ImportTask task;
    private ProgressDialog dialog;
    private Activity activity;

    DialogTask(final ImportTask _task, final ProgressDialog _dialog, final Activity _activity)
    {
        task = _task;
        dialog = _dialog;
        activity = _activity;
    }

    @Override
    public final void run()
    {
        // The progress dialog is closed in both branches before anything else is shown.
        dialog.dismiss();
        OSLWService service = OSLWService.getInstance();
        // getInstance is null while no wallpaper service is running.
        if (service != null) {
            // the running wallpaper reloads the default LWP
            service.reloadEngine();
            AlertDialog dlg = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.sendtohome)
                .setMessage(R.string.homeset)
                .setPositiveButton(android.R.string.ok, new FinishOnClickListener(this, activity))
                .create();
            dlg.show();
        } else {
            // no live wallpaper running yet: let the user pick it
            activity.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }
    }
}
