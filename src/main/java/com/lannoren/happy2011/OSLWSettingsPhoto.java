/*
 * Edits photo display settings stored in the "OSLW" preferences and mirrors each change into
 * static AppConfig fields. The caller passes the number of photos as the "photonum" extra; with
 * fewer than two photos, the random-next and border entries are removed. The chosen frame colour
 * comes back through setColor from the ChoiceCallback interface. Clicks on the photo source and
 * frame colour entries go to listener classes. Only frame colour, border and frame changes send
 * the OSLWReceiver broadcast.
 */
package com.lannoren.happy2011;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

public class OSLWSettingsPhoto extends PreferenceActivity implements OnSharedPreferenceChangeListener, ChoiceCallback {
    @Override
    public final void setColor(int color) {
        AppConfig.photoFrameColor = color;

        final SharedPreferences.Editor e = findPreference("photo_frame_color").getEditor();
        e.putString("photo_frame_color", String.valueOf(AppConfig.photoFrameColor));
        e.commit();

        Intent intent = new Intent();
        intent.setAction("com.lannoren.happy2011.OSLWReceiver");
        sendBroadcast(intent);
    }

    private int screenWidth = 0;
    private int screenHeight = 0;
    private boolean cropping = false;
    private final static String imagePath = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ownimg.jpg";

    /**
     * Stays 0 when the intent has no extras, which also removes the random-next and border
     * entries.
     */
    private int photoNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Capture photo total num
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            photoNum = bundle.getInt("photonum");
        }
        //setting
        setTitle(getString(R.string.setting));
        getPreferenceManager().setSharedPreferencesName("OSLW");
        addPreferencesFromResource(R.xml.settingsphoto);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        //Action
        findPreference("photo_source_settings").setOnPreferenceClickListener(new PhotoSourceClickListener(this));
        findPreference("photo_frame_color").setOnPreferenceClickListener(new FrameColorClickListener(this));

        // if only less than 2 pictures, remove preferences
        if (this.photoNum < 2) {
            PreferenceScreen ps = (PreferenceScreen) findPreference("ownskin_settingsphoto");
            ps.removePreference(findPreference("photo_next_random"));
            ps.removePreference(findPreference("photo_border"));
        }

        // timeout preference
        EditTextPreference pref = (EditTextPreference) findPreference("photo_next_timeout");
        EditText editor = pref.getEditText();
        // Allows digits only and at most two characters, so the entered timeout is between "" and
        // "99". An empty entry fails to parse below and keeps the previous timeout.
        editor.setInputType(InputType.TYPE_CLASS_NUMBER);
        editor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // String values are copied as they are. Numeric values fall back to the current value when
        // missing, and parse failures are ignored. Checkbox values become 1 or 0.
        if ("photo_transition".equals(key)){
            try {
                AppConfig.photoTransition = sharedPreferences.getString(key, String.valueOf(AppConfig.photoTransition));
            } catch (Exception e) {
            }
        }else if ("photo_transition_step".equals(key)){
            try {
                AppConfig.photoTransitionStep = Integer.parseInt(sharedPreferences.getString(key,
                        String.valueOf(AppConfig.photoTransitionStep)));
            } catch (Exception e) {
            }
        }
        else if ("photo_next_timeout".equals(key)) {
            try {
                AppConfig.photoNextTimeout = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(AppConfig.photoNextTimeout)));
            } catch (Exception e) {
            }
        } else if ("photo_effect".equals(key)) {
            try {
                AppConfig.photoEffect = sharedPreferences.getString(key, String.valueOf(AppConfig.photoEffect));
            } catch (Exception e) {
            }
        } else if ("photo_next_random_order".equals(key)) {
            try {
                AppConfig.photoRandomOrder = sharedPreferences.getBoolean(key, false) ? 1 : 0;
            } catch (Exception e) {
            }
        } else if ("photo_next_random".equals(key)) {
            try {
                AppConfig.photoNextRandom = sharedPreferences.getBoolean(key, false) ? 1 : 0;
            } catch (Exception e) {
            }
        } else if ("photo_touch_erase".equals(key)) {
            try {
                AppConfig.photoTouchErase = sharedPreferences.getBoolean(key, false) ? 1 : 0;
            } catch (Exception e) {
            }
        } else if ("photo_border".equals(key)) {
            // Read with getInt, so this key is stored as an int rather than a string.
            AppConfig.photoBorder = sharedPreferences.getInt(key, AppConfig.photoBorder);
            Intent intent = new Intent();
            intent.setAction("com.lannoren.happy2011.OSLWReceiver");
            sendBroadcast(intent);
        } else if (key.equalsIgnoreCase("photo_frame")) {
            try {
                AppConfig.photoFrame = sharedPreferences.getBoolean(key, false) ? 1 : 0;
            } catch (Exception e) {
            }

            Intent intent = new Intent();
            intent.setAction("com.lannoren.happy2011.OSLWReceiver");
            sendBroadcast(intent);
        }
    }
}
