/*
 * Start screen for the wallpaper. It sets up AppConfig and records the display size in it, and
 * wires the settings, link, hide and run buttons. The paid-version flag decides whether the link
 * button or the hide button is shown, and whether the ad banner is hidden. Long-pressing run opens
 * a context menu that either opens the system live-wallpaper chooser or starts OSLWPreview in view
 * mode with the default wallpaper.
 */
package com.lannoren.happy2011;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class OSLWPrompt extends Activity {
	private AdView adView;
	private Button settingButton, linkButton, hideButton;
	Button runButton;
	  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppConfig is initialised before anything below reads its flags, such as paidVersion.
        AppConfig.init(this);
        setContentView(R.layout.prompt2);
        settingButton = (Button) findViewById(R.id.ok);
        settingButton.setText(getString(R.string.setting));
        settingButton.setOnClickListener(new SettingButtonListener(this));
        linkButton = (Button) findViewById(R.id.oslwlink);
        linkButton.setOnClickListener(new LinkButtonListener(this));
        hideButton = (Button) findViewById(R.id.oslwhide);
        hideButton.setOnClickListener(new HideButtonListener(this));
        if (AppConfig.paidVersion) linkButton.setVisibility(View.GONE);
        else hideButton.setVisibility(View.GONE);
        runButton = (Button) findViewById(R.id.run);
        // Registering the run button lets a long press open the menu built in onCreateContextMenu.
        registerForContextMenu(runButton);
        runButton.setOnClickListener(new RunButtonListener(this));
        ((TextView)findViewById(R.id.intro1)).setText(Html.fromHtml(getString(R.string.standalonehelp)));
        ((TextView)findViewById(R.id.intro2)).setText(Html.fromHtml(getString(R.string.standaloneimpt)));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        // The display size is stored so that later screens start with the device dimensions.
        AppConfig.deviceWidth = display.getWidth();
        AppConfig.deviceHeight = display.getHeight();
        adView = (AdView)findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
        // The ad request is made every time, and the banner is only hidden afterwards in the paid
        // version.
        if (AppConfig.paidVersion) adView.setVisibility(View.GONE);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.runas);
		menu.add(0, 0, 0, R.string.livewallpaper);
		menu.add(0, 1, 1, R.string.playnow);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			try {
				startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
			} catch (Exception e) {
				AppConfig.storeShown = true;
				AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).create();
				dialog.setMessage(getString(R.string.nolwpsupport));
				dialog.setTitle(getString(R.string.app_name));
				dialog.setIcon(R.drawable.icon);
				dialog.setButton(getString(android.R.string.ok), new NoLwpSupportListener(this));
				dialog.show();
			}
			break;
		default:
			// Play now reads the wallpaper path from the first line of the default file. If that
			// returns null, nothing is started.
			String standalone = TagMatcher.readFirstLine(AppConfig.defaultFile);
			if (standalone != null) {
				Intent startpreview = new Intent(this, OSLWPreview.class);
				startpreview.putExtra("lwp", standalone);
				// Setting edit to "0" opens the preview in view mode rather than edit mode.
				startpreview.putExtra("edit", "0");
				startActivity(startpreview);
			}
			break;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
