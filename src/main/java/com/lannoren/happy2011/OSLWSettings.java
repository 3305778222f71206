/*
 * Builds the main settings screen from the "OSLW" shared preferences and copies each changed value
 * into static AppConfig fields. onCreate borrows the renderer from a running OSLWService to learn
 * the sound, photo and template counts, then fills the template list. It calls setupPreferences
 * only when a renderer was found; otherwise onPostResume starts a SettingsLoaderRunnable thread
 * once. setupPreferences removes entries that do not apply and attaches click listeners to the
 * rest. An AdMob view is always loaded and is hidden for the paid version.
 */
package com.lannoren.happy2011;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Properties;

public class OSLWSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {
    /**
     * Set when the loader thread starts and never cleared, so onPostResume starts at most one
     * loader per activity.
     */
    private Thread backgroundThread = null;

    AppConfig engine = null;
    boolean soundEnabled = false;
    int photoCount = 0;
    Properties templates = null;
    int templateCount = 0;

    Runnable refreshTask = new SettingsRefreshRunnable(this);
    
    /**
     * Relies on addPreferencesFromResource having already loaded the screen, because every entry
     * is looked up by key.
     */
    final void setupPreferences() {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("sound_main");
        // Bit 0 of soundFlags is touch sound and bit 2 is shake sound. With soundFlags 5 both
        // boxes are checked; with 4, only shake. Without loaded sounds, the whole sound category
        // is removed.
        if (soundEnabled) {            
            ((CheckBoxPreference) findPreference("sound_touch")).setChecked((AppConfig.soundFlags & 1) != 0);
            ((CheckBoxPreference) findPreference("sound_shake")).setChecked((AppConfig.soundFlags & 4) != 0);
            
            // The shake option stays only when the supportshakechange string resource is exactly
            // "1".
            if (!"1".equals(getString(R.string.supportshakechange))) {
                ((PreferenceCategory) findPreference("sound_main")).removePreference(findPreference("sound_shake"));
            }
        } else { 
            ((PreferenceScreen) findPreference("ownskin_settings")).removePreference(preferenceCategory);
        }

        findPreference("oslwedit").setOnPreferenceClickListener(new EditorClickListener(this));

        Preference preference = findPreference("photo_settings");
        // Photo settings are offered only when the renderer reports at least one photo.
        if (photoCount > 0) {            
            preference.setOnPreferenceClickListener(new PhotoSettingsClickListener(this));
        } else {
            ((PreferenceCategory) findPreference("visiualsetting")).removePreference(preference);
        }

        findPreference("background_settings").setOnPreferenceClickListener(new BackgroundSettingsClickListener(this));

        preference = findPreference("oslwmgr");
        // In standalone builds the same entry is retitled and gets a GetOslwClickListener instead
        // of a TabsClickListener.
        if (AppConfig.standalone) {
            preference.setTitle(R.string.getoslwtitle);
            preference.setSummary(R.string.getoslwdesc);
            preference.setOnPreferenceClickListener(new GetOslwClickListener(this));
        } else {
            preference.setOnPreferenceClickListener(new TabsClickListener(this));
        }
        
        // fps and step are both removed unless supportfpschange is exactly "1".
        if (!"1".equals(getString(R.string.supportfpschange))) {
            ((PreferenceCategory) findPreference("extra")).removePreference(findPreference("fps"));
            ((PreferenceCategory) findPreference("extra")).removePreference(findPreference("step"));
        }
        
        findPreference("oslwhelp").setOnPreferenceClickListener(new ShareClickListener(this));
        findPreference("oslwtool").setOnPreferenceClickListener(new OslwToolClickListener(this));
    }

    private AdView adView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        AppConfig.init(this);
        
        setTitle(getString(R.string.setting));

        //try quick load
        OSLWService service = OSLWService.getInstance();
        // The renderer is shared only if the wallpaper service is already running. Otherwise
        // engine stays null, soundEnabled stays false and the counts stay at zero.
        if (service != null) {
            engine = service.getRenderer();
            if (engine != null) {
                soundEnabled = engine.getSoundLoadCount() > 0;
                photoCount = engine.getPhotoCount();
                
                templates = AppConfig.getTemplateProperties();
                templateCount = AppConfig.getTotal();
            }
        }

        // Must come before addPreferencesFromResource so that the entries read and write the
        // "OSLW" file that OSLWService loads.
        getPreferenceManager().setSharedPreferencesName("OSLW");
        addPreferencesFromResource(R.xml.settings);
        setContentView(R.layout.settings);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        ListPreference listPreference = (ListPreference)findPreference("template");
        // With one template or none, the list is removed. Values are the indexes as strings and
        // labels come from "<index>.name" properties. For templateCount 3, the values are "0", "1"
        // and "2", and the labels are read from "0.name", "1.name" and "2.name".
        if (templates != null && templateCount > 1) {        
            CharSequence[] values = new CharSequence[templateCount];
            CharSequence[] labels = new CharSequence[templateCount];
            for (int i = 0; i < templateCount; i++){
                values[i] = String.valueOf(i);
                labels[i] = templates.getProperty(String.valueOf(i) + ".name");
            }            
            listPreference.setEntries(labels);
            listPreference.setEntryValues(values);               
        }else{
            ((PreferenceCategory) findPreference("visiualsetting")).removePreference(listPreference); 
        }
        
        if (engine != null){
            setupPreferences();
        }

        // 显示AdMob
        adView = (AdView) findViewById(R.id.adView);
        // The ad request is made before the paid check, which only hides the view.
        adView.loadAd(new AdRequest());

        // 如果是付费版本，不显示广告
        if (AppConfig.paidVersion) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy(){
        // Unregistered here to match the registration in onCreate.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Closes this screen when the tabs activity exists and its finishRequested flag is set.
        if ((OSLWTabs.getInstance()!= null) && OSLWTabs.finishRequested){
            finish();
            return;
        }
        
        // The loader runs only when no renderer was available in onCreate and no loader has been
        // started yet.
        if (backgroundThread == null && engine == null) {
            backgroundThread = new Thread(null, new SettingsLoaderRunnable(this), "MagnetBackgroud");
            backgroundThread.start();
        }                
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Each numeric value falls back to the current AppConfig value when missing. A value that
        // fails to parse is ignored and leaves AppConfig unchanged.
        if (key.equalsIgnoreCase("fps")) {
            try {
                AppConfig.fps = Integer.parseInt(preferences.getString(key, String.valueOf(AppConfig.fps)));
            } catch (Exception e) {
            }
        } else if (key.equalsIgnoreCase("step")) {
            try {
                AppConfig.step = Integer.parseInt(preferences.getString(key, String.valueOf(AppConfig.step)));
            } catch (Exception e) {
            }
        } else if (key.equalsIgnoreCase("sound_touch")){            
            try {
                if (preferences.getBoolean(key, true)){
                    AppConfig.soundFlags |= 1;
                }else{
                    // Clears the touch bit and keeps the shake bit: 5 & 0xfe gives 4.
                    AppConfig.soundFlags &= 0xfe;
                }
            } catch (Exception e) {
            }
        } else if (key.equalsIgnoreCase("sound_shake")){         
            try {
                if (preferences.getBoolean(key, false)){
                    AppConfig.soundFlags |= 4;
                }else{
                    // Clears the shake bit and keeps the touch bit: 5 & 0xfb gives 1.
                    AppConfig.soundFlags &= 0xfb;
                }
            } catch (Exception e) {
            }
        } else if (key.equalsIgnoreCase("shortcut_mode")){         
            try {
                AppConfig.shortcutMode = Integer.parseInt(preferences.getString(key, String.valueOf(AppConfig.shortcutMode)));
            } catch (Exception e) {
            }
        } else if (key.equalsIgnoreCase("template")){            
            // An empty value leaves the default template unchanged, but the broadcast below is
            // still sent; template is the only key here that broadcasts.
            String s = preferences.getString(key, "");
            TagMatcher.logDebug("setting template def: " + s);
            
            if (s.length() > 0){
                AppConfig.templateProps.setProperty("default", s);
            }
            
            //notify app config to change template
            Intent intent = new Intent();
            intent.setAction("com.lannoren.happy2011.OSLWReceiver");
            sendBroadcast(intent);
        }
    }        
}
