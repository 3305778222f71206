/*
 * Shows the user's stored live wallpapers in a list and opens a detail screen on a tap. A context
 * menu offers to send the selected wallpaper to the home screen, edit, share, delete or save it
 * under a new name. The fields selectedLwp and selectedName hold the current item: the click
 * handler sets them, and the menu actions and saveAs read them. onCreate only builds the views, ad
 * and adapter, while onResume reloads the list from storage each time the screen returns. Save-as
 * runs through dialog id 2, whose view is inflated once in onCreate and read back by saveAs.
 */
package com.lannoren.happy2011;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.ads.AdView;

import java.util.Properties;

public class OSLWMyStore  extends ListActivity  {
	WallpaperListAdapter adapter = null;
	private int pendingCount = 0;
	private AdView adView;
	String selectedLwp = "";
	String selectedName = "";
	private String homeScreenLwp;
	/**
	 * Inflated once in onCreate and reused as the save-as dialog's content, so saveAs reads the
	 * typed name from this view.
	 */
	View saveAsView;

	// Saves the selected wallpaper under the name typed in the save-as dialog and reloads the list
	static boolean saveAs(OSLWMyStore store) {
		String name = ((EditText) store.saveAsView.findViewById(R.id.saveastext)).getText().toString();
		String title = name == null || name.length() == 0 ? "no name" : name;
		// The list is reloaded and true returned only when the save succeeds; a failed save leaves
		// the list as it was.
		if (TagMatcher.saveLwpAs(AppConfig.listFile, store.selectedLwp, title)) {
			store.adapter.loadWallpapers();
			return true;
		}
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean handled = false;
	    // Switch on the ID of the item, to get what the user selected.
	    switch (item.getItemId()) {
	      // These ids match the ones added in onCreateContextMenu, so changing one means changing
	      // both.
	      case 1:
	        homeScreenLwp = selectedLwp;
	        TagMatcher.startImport(this, selectedLwp);
	        handled = true;
	        break;
	      case 2:
	          AnalyticsTracker.trackEvent("LWP_USAGE", "EDIT", selectedLwp, 0);
	          
	    	  Intent i = new Intent(this, OSLWPreview.class);            
	          i.putExtra("lwp", selectedLwp);
	          startActivity(i);
	          handled =  true;
	          break;
	      case 3:
	          Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText((R.string.sharelwp)));
              shareIntent.putExtra(Intent.EXTRA_TEXT, getText((R.string.sharelwp)) + ": http://www.wallpaper-share.example/watch?k=" + selectedLwp);
              startActivity(Intent.createChooser(shareIntent, getText(R.string.sharetitle)));
              handled = true;
              break;
	      case 4:	    	  
	    	  Properties metaInfo = TagMatcher.loadUserInfo(AppConfig.listFile);
	    	  // The delete confirmation appears only when loadUserInfo returns at least two
	    	  // properties; on null or fewer, a warning is shown and nothing is deleted.
	    	  if(metaInfo != null && metaInfo.size() >= 2){           	                  	          
	    		  AlertDialog alertDialog = new AlertDialog.Builder(this)
                  .setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this))
                  .setNegativeButton(android.R.string.cancel, new CancelListener(this))
                  .create();
	    		  	alertDialog.setMessage(getString(R.string.delete) + " " + selectedName + " ?");      			
	    			alertDialog.setTitle(getString(R.string.delete));                        
	    			alertDialog.setIcon(R.drawable.option);
                    alertDialog.show();
	    	  }else	       	                  	          
	    		  TagMatcher.showAlert(this, getString(R.string.warning), R.drawable.warning, getString(R.string.lwpinuse));
	    	  handled = true;
	    	  break;	    
	      case 5:
	    	  // Id 2 is the save-as dialog built in onCreateDialog.
	    	  showDialog(2);
	    	  handled = true;
	    	  break;
	    	  
	      default:
	        // Ids not handled here fall back to the default handling, and its result is returned.
	        handled = super.onContextItemSelected(item);
	    }
	    
	    return handled;
	}
	
 
	
	@Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(getString(R.string.options));
	    menu.setHeaderIcon(R.drawable.option);
	    menu.add(Menu.NONE, 1, Menu.NONE,  getString(R.string.sendtohome));
	    menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.edit));
	    menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.share));
	    menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.delete));
	    menu.add(Menu.NONE, 5, Menu.NONE, getString(R.string.saveastitle));
	    
	  }
	 @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //reload
        OSLWService lwpService = OSLWService.getInstance();
        // The engine is reloaded only when a service instance exists.
        if(lwpService != null)
	        lwpService.reloadEngine();
        
        setContentView(R.layout.mystore);
        
        // Create the adView
        adView = (AdView)this.findViewById(R.id.adView);
      	adView.loadAd(new com.google.ads.AdRequest());
      	
      	// The ad is still requested, but its view is hidden in the paid version.
      	if(AppConfig.paidVersion)
      		adView.setVisibility(View.GONE);
      	
      	getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
        getListView().setOnCreateContextMenuListener(this);
    
        // Wallpapers are loaded into the adapter in onResume rather than here.
        adapter = new WallpaperListAdapter(this, R.layout.rowsimple, true);
        setListAdapter(adapter);	        
        saveAsView = LayoutInflater.from(this).inflate(R.layout.savedlg, null);
        
    }
	
	@Override
	 public Dialog onCreateDialog(int id) {		 
		 Dialog dialog =null;
		 switch(id) {		 
			
		 case(2):
			 // Activity-managed dialogs are kept and reshown on later showDialog calls, so the
			 // same saveAsView, with its last typed text, is used each time.
			 dialog = new AlertDialog.Builder(OSLWMyStore.this)
		     .setIcon(R.drawable.option)
		     .setTitle(R.string.saveastitle)
		     .setView(saveAsView)
		     .setPositiveButton(android.R.string.ok, new SaveAsConfirmListener(this))
		     .setNegativeButton(android.R.string.cancel, new CancelListener(this))
		     .create();
			 break;
		 }
		 // Any other id returns null, so no dialog is shown.
		 return dialog;	  
	 }
	

	 @Override
	public void onListItemClick(ListView list, View view, int position, long id)  {
			 
		 // Both fields are set before the detail screen starts, so a later menu action acts on
		 // this item.
		 selectedLwp = ((ThumbnailInfo) adapter.getItem(position)).getId();
		 selectedName = ((ThumbnailInfo) adapter.getItem(position)).getTitle();		 
  	  
  	  Intent i = new Intent(this, OSLWDetail.class);            
        i.putExtra("lwp", selectedLwp);
        startActivity(i);
	  }


	
	@Override
	  protected void onPostResume() {
	      super.onPostResume();
	      
	      OSLWTabs tabs = OSLWTabs.getInstance();
	      tabs.setTitle(getString(R.string.app_label) +  " " + "2.4.0" + " - " + getString(R.string.tapmanage));
	      // A new ad is requested on every resume, in addition to the one from onCreate.
	      adView.loadAd(new com.google.ads.AdRequest());
	  }
	
	 @Override
	 public void onResume() {
		 
		 super.onResume();
	    // Without external storage the list is not reloaded, and an I/O error is shown instead.
	    if(!TagMatcher.isExternalStorageAvailable(true)){
	    	 TagMatcher.showIoError(this);            
	     } else{  
	    	// A count of 0 means nothing was loaded, so the user gets a notice rather than a
	    	// silent empty list.
	    	if(adapter.loadWallpapers() == 0){ 	    	
		    	 String message = getString(R.string.nolwp);
		    	 
				 AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				 alertDialog.setMessage(message);      			
				 alertDialog.setTitle(getString(R.string.setting));                        
				 alertDialog.setIcon(R.drawable.warning);      
				 alertDialog.setButton(getString(android.R.string.ok), new DismissListener(this));
				 alertDialog.show();
			 }
		 }
	    
	 }
	 
	 
	
	 
	 /**
	     * Called when this activity is no longer visible.
	     */
	    @Override
	    public void onStop() {	    	
	        super.onStop();	
	    }
}
