/*
 * Lets the user pick a launcher app as the new shortcut of wallpaper element "z". On create, a
 * background thread lists the apps behind a cancellable progress dialog, and displayResults turns
 * appList into a list of labels. Tapping a row remembers its position and opens a confirmation
 * dialog whose buttons are handled by listener classes bound to this activity. importSelection
 * writes the chosen app into the running engine and saves its state, but only while the wallpaper
 * service exists and its engine is loaded.
 */
package com.lannoren.happy2011;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened by the wallpaper when an element's shortcut app is gone: the user picks another
 * launcher app for element "z".
 */
public class OSLWSelectActivity extends ListActivity {
    /**
     * ResolveInfo entries filled by the listing thread; null before a listing and again after
     * reloadSelection.
     */
    List appList = null;
    final Runnable showListRunnable = new DismissFinishRunnable(this);

    ProgressDialog progressDialog = null;
    /**
     * Set by SelectCancelListener when the progress dialog is cancelled, and reset at the start of
     * every listing.
     */
    boolean cancelled = false;

    private int elementIndex;
    private int selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the intent carries no "z" extra.
        elementIndex = getIntent().getIntExtra("z", -1);
        startListing();
    }

    // lists the launcher apps in the background
    private void startListing() {
        cancelled = false;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.editor_loadapps));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new SelectCancelListener(this));
        progressDialog.show();

        Thread thread = new Thread(new AppListRunnable(this));
        thread.start();
    }

    final void reloadSelection() {
        appList = null;
        startListing();
    }

    final void displayResults() {
        PackageManager pm = getPackageManager();
        ArrayList labels = new ArrayList();
        for (int i = 0; i < appList.size(); i++) {
            // Labels keep appList's order, so a list position is also the index into appList.
            labels.add(((ResolveInfo) appList.get(i)).loadLabel(pm));
        }
        setListAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Kept for importSelection, which runs after the confirmation dialog closes.
        selected = position;
        new AlertDialog.Builder(this).setTitle(((ResolveInfo) appList.get(position)).loadLabel(getPackageManager()))
                .setMessage(R.string.editor_selectapp)
                .setPositiveButton(android.R.string.ok, new DismissFinishClickListener(this))
                .setNegativeButton(android.R.string.cancel, new ReloadSelectClickListener(this)).show();
    }

    // the chosen app becomes element z's shortcut in the running wallpaper and in its saved state
    final void importSelection() {
        ResolveInfo resolve = (ResolveInfo) appList.get(selected);
        OSLWService service = OSLWService.getInstance();
        AppConfig engine = service == null ? null : service.getRenderer();
        // With no running service or no loaded engine, nothing is changed or saved.
        if (engine != null && engine.isLoaded()) {
            engine.setElementShortcut(resolve.activityInfo.packageName + ":" + resolve.activityInfo.name, elementIndex);
            // positions are saved unshifted by the current page
            int x = AppConfig.offsetX;
            int y = AppConfig.offsetY;
            // The offsets are static and shared with the live wallpaper's scrolling; for example,
            // a scroll offset of (-240, 0) is zeroed for the save and then restored, so saved
            // positions do not depend on the current home-screen page.
            AppConfig.offsetX = AppConfig.offsetY = 0;
            engine.saveState();
            AppConfig.offsetX = x;
            AppConfig.offsetY = y;
        }
    }
}
