/*
 * Lets the user choose the wallpaper background: either an image from the system picker,
 * optionally cropped to the screen, or a solid colour. Changes to the "OSLW" preferences are
 * copied into static AppConfig fields and announced with an OSLWReceiver broadcast. The image and
 * colour checkboxes exclude each other: turning one on unchecks the other, and an empty image
 * result unchecks the image box. pickImage sizes the crop from the display, prepares a temporary
 * file on external storage and starts the picker. onActivityResult stores the picked path in
 * AppConfig.ownBackgroundImg.
 */
package com.lannoren.happy2011;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

public class OSLWSettingsBackground extends PreferenceActivity implements
        OnSharedPreferenceChangeListener,ChoiceCallback {
    // starts the image picker, with cropping to the screen size when enabled
    static void pickImage(OSLWSettingsBackground background) {
        if ("1".equals(background.getString(R.string.supportbgchange))) {
            Display display = ((WindowManager) background.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            background.screenWidth = display.getWidth();
            background.screenHeight = display.getHeight();
            // wallpaper wider than the screen: double the width in portrait
            if (AppConfig.screenWidth != AppConfig.deviceWidth && background.screenWidth < background.screenHeight) {
                background.screenWidth *= 2;
            }

            File f;
            try {
                // The file is created before the picker starts so the cropper has a file to write
                // into. If creation fails or the file is still missing, a toast is shown and the
                // picker never starts.
                f = new File(imagePath);
                f.createNewFile();
                if (!f.exists()) {
                    Toast.makeText(background, R.string.errio, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(background, R.string.errio, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent("android.intent.action.PICK");
            intent.setType("image/*");
            // Without cropping, the picker just returns the chosen image's URI. With cropping, it
            // writes a JPEG of screenWidth by screenHeight into the temporary file and returns no
            // data.
            if (background.cropping) {
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", background.screenWidth);
                intent.putExtra("aspectY", background.screenHeight);
                intent.putExtra("outputX", background.screenWidth);
                intent.putExtra("outputY", background.screenHeight);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", false);
                intent.putExtra("output", Uri.fromFile(f));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            }
            // Uses request code 0; onActivityResult does not check the request code.
            background.startActivityForResult(intent, 0);
        } else {
            ((CheckBoxPreference) background.findPreference("own_background")).setChecked(false);
            TagMatcher.showAlert(background, background.getString(R.string.warning),
                    background.getString(R.string.nobgchange));
        }
    }

    @Override
    public final void setColor(int color) {
        AppConfig.ownBackgroundColor = color;
        final SharedPreferences.Editor e = findPreference("own_background_color_val").getEditor();
        e.putString("own_background_color_val", String.valueOf(AppConfig.ownBackgroundColor));
        e.commit();
    }
    
    /**
     * Offers the crop choice: the negative button gets a CropOffClickListener and the positive
     * button a CropOnClickListener, each bound to this activity.
     */
    public final void showCropDialog(Context cxt){
        AlertDialog dlg = new AlertDialog.Builder(cxt).create();
        dlg.setMessage(cxt.getString(R.string.cropprompt));        
        dlg.setTitle(cxt.getString(R.string.own_background_img_title));
        dlg.setIcon(R.drawable.option);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                cxt.getString(R.string.cropoff),
                new CropOffClickListener(this));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE,
                cxt.getString(R.string.cropon),
                new CropOnClickListener(this));
        dlg.show();        
    }
    
    /**
     * Display size for the crop request, filled in by pickImage.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Read in onActivityResult to choose between the temporary file and the returned URI.
     */
    boolean cropping = false;

    final static String imagePath = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ownimg.jpg";
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            File f = new File(imagePath);
            File fSkin = new File(AppConfig.ownBgImageDir);
            
            TagMatcher.logDebug("result=" + resultCode + "," + Activity.RESULT_OK);
            TagMatcher.logDebug("data=" + data);
            
            if (resultCode == Activity.RESULT_OK){
                if (cropping){                 
                    TagMatcher.logDebug("tmp img (" + f.getAbsolutePath() + ") exists=" + f.exists());
                    
                    // When the temporary file exists, it replaces whatever was at ownBgImageDir
                    // and is then deleted. When it does not exist, any image already at
                    // ownBgImageDir is kept and used.
                    if (f.exists()){
                        fSkin.delete();
                        TagMatcher.copyFile(f.getAbsolutePath(), fSkin.getAbsolutePath());
                        f.delete();                    
                    }
                    
                    TagMatcher.logDebug("cur img (" + fSkin.getAbsolutePath() + ") exists=" + fSkin.exists());
                    AppConfig.ownBackgroundImg = fSkin.exists() ? fSkin.getAbsolutePath() : "";
                }else{               
                    if (data != null){
                        Uri uri = data.getData();                
    
                        // A URI whose path is an existing file is used as is; otherwise the media
                        // store is queried for the image's DATA column.
                        String fpath = uri.getPath();
                        
                        if (fpath == null || !(new File(fpath)).exists()){
                            String[] column = {MediaStore.Images.Media.DATA};          
                            
                            Cursor cursor = getContentResolver().query(uri, column,
                                    null, null, null);          
                            cursor.moveToFirst();          
                            
                            try {
                                fpath = cursor.getString(cursor.getColumnIndex(column[0]));          
                            } finally {
                                cursor.close();                             
                            }
                        }
                        TagMatcher.logDebug("filepath=" + fpath);
                        // Any path that does not point to an existing file becomes "", which the
                        // finally block turns into an unchecked image box.
                        AppConfig.ownBackgroundImg = (fpath == null) || !(new File(fpath)).exists() ? "" : fpath;  
                    }
                }
                
                //update preference
                final SharedPreferences.Editor e = findPreference("own_background_img").getEditor();
                e.putString("own_background_img", AppConfig.ownBackgroundImg);
                e.commit();
                
                //uncheck color
                ((CheckBoxPreference) findPreference("own_background_color")).setChecked(false);                
            }
        }catch(Exception exp) {
            TagMatcher.logDebug("exp:" + exp.toString());
        }finally{  
            // Also runs on a cancelled pick, so cancelling with no image stored leaves the image
            // box unchecked.
            if ("".equals(AppConfig.ownBackgroundImg)){
                //uncheck image
                ((CheckBoxPreference) findPreference("own_background")).setChecked(false);  
            }            
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.setting));
        
        getPreferenceManager().setSharedPreferencesName("OSLW");
        addPreferencesFromResource(R.xml.settingsbackground);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Click handling for both entries goes to listener classes bound to this activity.
        findPreference("own_background_img").setOnPreferenceClickListener(new ImagePickClickListener(this));
        findPreference("own_background_color_val").setOnPreferenceClickListener(new ColorPickClickListener(this));          
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Parse failures are ignored and leave AppConfig unchanged.
        if (key.equalsIgnoreCase("landscape_mode")) {
            try {
                AppConfig.landscapeMode = Integer.parseInt(preferences.getString(key,
                        String.valueOf(AppConfig.landscapeMode)));
            } catch (Exception e) {
            }
        } else if (key.equalsIgnoreCase("lock_background")) {
            try {
                AppConfig.lockBackground = preferences.getBoolean(key, false) ? 1 : 0;
            } catch (Exception e) {
            }
        } else if (key.equalsIgnoreCase("own_background")){
            try {
                final boolean checked = preferences.getBoolean(key, false);
                
                AppConfig.ownBackground = checked ? 1 : 0;
                
                // Checking the image box with no stored image opens the crop dialog. With an image
                // already stored, it unchecks the colour box instead.
                if (checked){
                    if ("".equals(AppConfig.ownBackgroundImg)){
                        showCropDialog(this);
                    }else{
                        //uncheck color
                        ((CheckBoxPreference) findPreference("own_background_color")).setChecked(false);
                    }                    
                }
            } catch (Exception e) {
            }
        } else if (key.equalsIgnoreCase("own_background_color")){
            try {
                final boolean checked = preferences.getBoolean(key, false);
                
                AppConfig.ownBackgroundColorOn = checked ? 1 : 0;
                
                // Checking colour unchecks the image box. That change runs this listener again for
                // own_background, which sets ownBackground to 0.
                if (checked){
                    //uncheck image
                    ((CheckBoxPreference) findPreference("own_background")).setChecked(false);
                }
            } catch (Exception e) {
            }
        } else if(key.equalsIgnoreCase("own_background_fitmode")){
            try {
                AppConfig.ownBackgroundFitMode = Integer.parseInt(preferences.getString(key,
                        String.valueOf(AppConfig.ownBackgroundFitMode)));
            } catch (Exception e) {
            }
        }   
        
        // Sent after every key change, including keys not handled above.
        Intent intent = new Intent();
        intent.setAction("com.lannoren.happy2011.OSLWReceiver");
        sendBroadcast(intent);       
    }    
}
