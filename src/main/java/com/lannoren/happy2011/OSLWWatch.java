/*
 * Loads a remote preview page into a WebView with JavaScript, plugins, the app cache and zoom
 * enabled. The query carries the k, ww and wh extras together with the device size stored in
 * AppConfig. The name extra only sets the title. Nothing loads when the intent has no extras.
 */
package com.lannoren.happy2011;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

/**
 * Shows a live preview page for a wallpaper in a WebView.
 */

public class OSLWWatch extends Activity {

	private WebView preview;
	
	private Button backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
        	String k = extras.getString("k");
        	String ww = extras.getString("ww");
        	String wh = extras.getString("wh");
        	String dw = extras.getString("dw");
        	String dh = extras.getString("dh");
        	String name = extras.getString("name");
        	String remoteUrl = AppConfig.storeBaseUrl + "/lwp_phone_watch.jsp?" +
        			"k="+k+"&ww="+ww+"&wh="+wh+"&dw="+AppConfig.deviceWidth+"&dh="+AppConfig.deviceHeight;
            preview = (WebView) findViewById(R.id.livepreview);
            WebSettings webSettings = preview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setPluginsEnabled(true);
            webSettings.setSupportZoom(true);
            preview.loadUrl(remoteUrl);
            setTitle("Live Preview - "+name);
        }

        // Wired outside the extras check, so the button is set up even when no page loaded.
        backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new FinishClickListener(OSLWWatch.this));
	}
}
