/*
 * Edits where photos come from, either local folders or a web source. Choices are stored in the
 * "OSLW" preferences, copied into static AppConfig fields and followed by an OSLWReceiver
 * broadcast after every change. Clicks on the photo_folder entry go to a PhotoFolderClickListener.
 * Choosing the local source while no folder is stored opens OSLWSelectPhotoFolder directly. The
 * selected folders come back in onActivityResult, where they are saved and broadcast.
 */
package com.lannoren.happy2011;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

public class OSLWSettingsPhotoSource extends PreferenceActivity implements
        OnSharedPreferenceChangeListener{
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful selection is taken. The "current" extra holds the chosen folder names
        // joined by newlines, such as "A\nB", and becomes AppConfig.photoFolder as it is.
        if (resultCode == RESULT_OK){
            AppConfig.photoFolder = data.getStringExtra("current");

            final SharedPreferences.Editor e = findPreference("photo_folder").getEditor();
            e.putString("photo_folder", AppConfig.photoFolder);
            // Persists the folder list so it survives restarts; the broadcast then announces the
            // new folders.
            e.commit();

            Intent intent = new Intent();
            intent.setAction("com.lannoren.happy2011.OSLWReceiver");
            sendBroadcast(intent);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.setting));
        
        getPreferenceManager().setSharedPreferencesName("OSLW");
        addPreferencesFromResource(R.xml.settingsphotosource);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        findPreference("photo_folder").setOnPreferenceClickListener(
                new PhotoFolderClickListener(this));
        
		//set single line for editTextPrefernece
        ((EditTextPreference)findPreference("photo_web_keyword")).getEditText().setSingleLine(true);
        ((EditTextPreference)findPreference("photo_web_username")).getEditText().setSingleLine(true);
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("photo_source".equals(key)) {
            // Parse failures are ignored and leave photoSource unchanged; the check below then
            // uses that value.
            try {
                AppConfig.photoSource = Integer.parseInt(preferences.getString("photo_source",
                        String.valueOf(AppConfig.photoSource)));
            } catch (Exception e) {
            }

            // Local photo source, but no folder chosen yet: pop up the folder selection.
            if (AppConfig.photoSource == 0 && "".equals(AppConfig.photoFolder))
                startActivityForResult(new Intent(this, OSLWSelectPhotoFolder.class), 0);
        } else if ("photo_websource".equals(key)) {
            try {
                // Same fallback as above: the current value is kept when the string is missing or
                // not a number.
                AppConfig.photoWebSource = Integer.parseInt(preferences.getString("photo_websource",
                        String.valueOf(AppConfig.photoWebSource)));
            } catch (Exception e) {
            }
        } else if ("photo_web_keyword".equals(key)) {
            try {
                AppConfig.photoWebKeyword = preferences.getString("photo_web_keyword", AppConfig.photoWebKeyword);
            } catch (Exception e) {
            }
        } else if ("photo_web_username".equals(key)) {
            try {
                AppConfig.photoWebUsername = preferences.getString("photo_web_username", AppConfig.photoWebUsername);
            } catch (Exception e) {
            }
        } else if ("photo_web_wifi".equals(key)) {
            try {
                // Checkbox values become 1 or 0 in AppConfig.
                AppConfig.photoWebWifi = preferences.getBoolean(key, false) ? 1 : 0;
            } catch (Exception e) {
            }
        } else if ("photo_web_battery_level".equals(key)) {
            try {
                AppConfig.photoWebBatteryLevel = preferences.getBoolean(key, false) ? 1 : 0;
            } catch (Exception e) {
            }
        } else if ("photo_web_battery_charging".equals(key)) {
            try {
                AppConfig.photoWebBatteryCharging = preferences.getBoolean(key, false) ? 1 : 0;
            } catch (Exception e) {
            }
        }
        
        // Sent for every key, including ones with no branch above.
        Intent intent = new Intent();
        intent.setAction("com.lannoren.happy2011.OSLWReceiver");
        sendBroadcast(intent);        
    }    
}
