/*
 * Main activity hosting two tabs backed by OSLWMyStore and OSLWPubStore, unless the config marks
 * the app standalone; in that case it opens a prompt activity and finishes. On the tabbed path
 * onCreate also reloads the running service's engine, records the display size in AppConfig and
 * warns when no live wallpaper chooser exists. The options menu offers a quit confirmation, help,
 * a tutorial, sharing, settings and a cycling fake resolution. The static fields expose the open
 * instance, a finish request and the chosen resolution index.
 */
package com.lannoren.happy2011;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

public class OSLWTabs extends TabActivity {

	final Handler handler = new DialogOwner(this);
	/**
	 * 0 means the real display size, and 1 to 3 select entries of the table in
	 * onOptionsItemSelected.
	 */
	public static int resolutionIndex = 0;
	/**
	 * Set in onCreate on the tabbed path only, and null before then.
	 */
	private static OSLWTabs instance = null;
    /**
     * Checked in onResume: when set, the activity finishes as it returns to the foreground.
     * onCreate clears it.
     */
    public static boolean finishRequested = false;

    public static OSLWTabs getInstance() {
		return instance;
	}

    /**
     * Requires onCreate to have run on the tabbed path, since tabHost is null otherwise.
     */
    public final void selectTab(int index) {
    	tabHost.setCurrentTab(index);
    }
    
    private TabHost tabHost; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run first, because AppConfig.standalone is read right after.
        AppConfig.init(this);
        	
        if (AppConfig.standalone) {
        	startActivity(new Intent(this, OSLWPrompt.class));
            finish();
        } else {
	        // Clears any finish request left from an earlier instance, so this one is not closed
	        // on its first resume.
	        finishRequested = false;
	
	        OSLWService service = OSLWService.getInstance();
	        if (service!=null){
	        	service.reloadEngine();
	        }
	        
	        instance = this;
	
	        Resources res = getResources();
	        tabHost = getTabHost();  
	                                
	        Intent intentMyStore = new Intent().setClass(this, OSLWMyStore.class);
	                                
	        TabHost.TabSpec tabSpecMyStore = tabHost
	        			.newTabSpec("0")
	        			.setIndicator(getString(R.string.tapmanage),
	        					res.getDrawable(R.drawable.ic_tab_mystore))
	        					.setContent(intentMyStore);
	        
	        tabHost.addTab(tabSpecMyStore);
	        
	        Intent intentCat = new Intent().setClass(this, OSLWPubStore.class);
	        TabHost.TabSpec tabSpecCat = tabHost
				.newTabSpec("1")
					.setIndicator(getString(R.string.tapdownload),
						res.getDrawable(R.drawable.ic_tab_download))
							.setContent(intentCat);
	        tabHost.addTab(tabSpecCat);
	        
	        // Opens on the download tab with a hint when storage is present but the config is
	        // empty; otherwise it opens on tab 0.
	        if (TagMatcher.isExternalStorageAvailable(false) && TagMatcher.isConfigEmpty()) {
                tabHost.setCurrentTab(1);
                TagMatcher.showAlert(OSLWTabs.this,
                	getString(R.string.ownskin), R.drawable.about, 
                	getString(R.string.fresh));
            } else {
            	tabHost.setCurrentTab(0);
            }
	        
	        new AppConfig(this);
	        Display dp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
	        // The size comes from the default display and is later shown in the help dialog.
	        AppConfig.deviceWidth = dp.getWidth();
	        AppConfig.deviceHeight = dp.getHeight();
	        	        
	        TagMatcher.startCacheCleanup();
	        
	        // The warning shows only when no activity handles the live wallpaper chooser intent
	        // and no service instance exists; storeShown records whether it appeared.
	        if (!TagMatcher.hasActivityFor(this, "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER") &&
	        		OSLWService.getInstance()==null) {
	
	        	// display immediately if no live wallpaper support
	        	AppConfig.storeShown = true;
	        	// Not cancelable, so only the OK button dismisses it.
	        	AlertDialog dlg = new AlertDialog.Builder(this).setCancelable(false).create();
	        	dlg.setMessage(getString(R.string.nolwpsupport));
	        	dlg.setTitle(getString(R.string.app_name));
	        	dlg.setIcon(R.drawable.icon);
	        	dlg.setButton(getString(android.R.string.ok),
	        			new OkClickListener(OSLWTabs.this));
	        	dlg.show();
	            
	        } else {
	        	AppConfig.storeShown = false;
	        }
        }
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        // Only id 1, the quit confirmation raised from the menu, is built; other ids give null.
        switch (id) {
        case 1:
        	builder = new AlertDialog.Builder(this);
        	dialog = builder.setIcon(R.drawable.warning)
        		.setTitle(R.string.quit)
        		.setMessage(R.string.quitmsg)
        		.setPositiveButton(android.R.string.ok, new QuitConfirmListener(OSLWTabs.this))
        		.setNegativeButton(android.R.string.cancel, new QuitCancelListener(OSLWTabs.this))
        		.create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        
    	// Each item id here is matched in onOptionsItemSelected; the order of the add calls sets
    	// the display order, not the ids.
    	MenuItem menuItem;
    	
    	// main menu options
        
        menuItem = menu.add(0, 3, 0, R.string.tutorial);
        menuItem.setIcon(R.drawable.tutorial);
        
        menuItem = menu.add(0, 4, 0, R.string.share);
        menuItem.setIcon(R.drawable.share);
        
        menuItem = menu.add(0, 2, 0, R.string.help);
        menuItem.setIcon(R.drawable.help);
        
        menu.add(0, 5, 0, R.string.setting).setIcon(R.drawable.option);
        menu.add(0, 9, 0, R.string.fakeresolution);
        menu.add(0, 1, 0, R.string.quit).setIcon(R.drawable.warning);
        
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case 1:
            showDialog(1);
            return true;
        case 2:
            TagMatcher.showAlert(this, getString(R.string.help), R.drawable.help, 
            		getString(R.string.phonescreensize)+
            		" "+AppConfig.deviceWidth+"x"+AppConfig.deviceHeight+"\n\n"+
            		getString(R.string.helpmsgmain)+" "+
                	"2.4.0"+"\n"+
                	"Build 060.7111.147");
        	TagMatcher.logMemoryInfo(this);
            return true;
        case 3:
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lwpvendor.example/lwp_phone_tutorial.jsp"));
            startActivity(intent);
            return true;
        case 4:
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.sharesubj));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.sharetext));
            startActivity(Intent.createChooser(shareIntent, getText(R.string.sharetitle)));
            return true;
        case 5:
            startActivity(new Intent(this, OSLWSettings.class));
            return true;
        case 9:
        	// Cycles through 1, 2 and 3, then wraps to 0. From 3 the increment gives 4, which
        	// resets to 0 and shows the real-resolution toast, so the empty entry at index 0 is
        	// never displayed.
        	resolutionIndex++;
        	String[] resoInfo = new String[] {
        			"",
        			"640x480",
        			"960x800",
        			"960x854"
        	};
        	if (resolutionIndex>3) {
        		resolutionIndex=0;
        	}
        	if (resolutionIndex==0) {
        		Toast.makeText(this, "use real resolution", Toast.LENGTH_SHORT).show();
        	} else {
        		Toast.makeText(this, "fake resolution: " + resoInfo[resolutionIndex], Toast.LENGTH_SHORT).show();
        	}
        	return true;
    	}
    	
        // Ids not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
    	super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the activity if finishRequested was set while it was in the background.
        if (finishRequested) finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
		super.onStop();
    }


}
