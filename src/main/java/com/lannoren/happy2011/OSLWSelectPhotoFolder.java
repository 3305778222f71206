/*
 * Lets the user pick photo folders from a list and hands the choice back to the activity that
 * started it. onCreate wires the done and rescan buttons, installs a PhotoFolderAdapter as the
 * list adapter and calls startScan. startScan shows a cancellable horizontal progress dialog and
 * runs a PhotoFolderScanTask on a new thread. Tapping a row toggles that PhotoFolder's selected
 * flag. finishSelection either turns the selected names into the activity result or shows a
 * warning and leaves the activity open.
 */
package com.lannoren.happy2011;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Vector;

public class OSLWSelectPhotoFolder extends ListActivity {
    static ArrayList scannedFolders = null;
    
    PhotoFolderAdapter adapter = null;
    Vector selectedPaths = null;
    
    ProgressDialog progressDialog = null;
    boolean cancelled = false;

    // collects the selected folders (one per line) and returns them to the caller
    static void finishSelection(OSLWSelectPhotoFolder folder) {
        int count = folder.adapter.getCount();
        String selected = "";
        int selectedCount = 0;
        for (int i = 0; i < count; i++) {
            PhotoFolder item = (PhotoFolder) folder.adapter.getItem(i);
            if (item.isSelected()) {
                if (selected.length() > 0) {
                    selected = selected + "\n";
                }
                selected = selected + item.getName();
                selectedCount++;
            }
        }

        if (count == 0) {
            TagMatcher.showAlert(folder, folder.getString(R.string.warning), R.drawable.warning,
                    folder.getString(R.string.photo_empty_warn));
        } else if (selectedCount == 0) {
            TagMatcher.showAlert(folder, folder.getString(R.string.warning), R.drawable.warning,
                    folder.getString(R.string.photo_noselect_warn));
        } else {
            Intent intent = new Intent();
            intent.putExtra("current", selected);
            folder.setResult(RESULT_OK, intent);
            folder.finish();
        }
    }

    final void startScan(){    	
        // Reset on every scan so that a cancellation from an earlier scan does not carry over to
        // this one.
        cancelled = false;
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.scanphoto));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new FolderCancelListener(this));               
        progressDialog.show();

        // The scan runs on its own thread, not the UI thread, while the progress dialog is shown;
        // the task receives this activity.
        Thread thread = new Thread(new PhotoFolderScanTask(this));
        thread.start();
    }

    static void cancelScan(OSLWSelectPhotoFolder folder) {
        folder.cancelled = true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectfolder);               

        Button b = (Button)findViewById(R.id.done);
        b.setOnClickListener(new FolderActionClickListener(this));
        
        b = (Button)findViewById(R.id.rescan);
        b.setOnClickListener(new ClearSelectionClickListener(this));        
        
        adapter = new PhotoFolderAdapter(this);   
        setListAdapter(adapter);

        startScan();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final PhotoFolder item = (PhotoFolder) adapter.getItem(position);

        // Toggles rather than sets, so a second tap deselects the row; notifyDataSetChanged makes
        // the list redraw the new state.
        item.setSelected(!item.isSelected());
        adapter.notifyDataSetChanged();
    }
}
