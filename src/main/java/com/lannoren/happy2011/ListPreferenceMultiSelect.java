/*
 * Backs a list preference whose dialog lets the user tick several entries and stores them as one
 * string of entry values joined by ";". Each time the dialog is prepared, restoreSelection parses
 * the stored value into checkedItems, and the builder shows that same array as the ticks. On OK,
 * onDialogClosed reads the array back and saves the joined string, so the array must stay
 * index-aligned with the entries.
 */
package com.lannoren.happy2011;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;

public class ListPreferenceMultiSelect extends ListPreference {
    /**
     * Sized when field initializers run, which is just after the superclass constructor has read
     * the entries.
     */
    boolean[] checkedItems = new boolean[getEntries().length];
    
    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);    
    }

    private void restoreSelection(){
        CharSequence[] entryValues = getEntryValues();
        String val = getValue();
        // An empty stored value yields no keys, so every box ends up unchecked.
        String[] vals = val.equals("") ? null : val.split(";");
        Arrays.fill(checkedItems, false);
        
        if (vals != null){
            for(int j=0; j < vals.length; j++){
                String key = vals[j].trim();
                // Example: with entry values {"a","b","c"} and stored value "a; c", the trimmed
                // keys mark indexes 0 and 2.
                for (int i = 0; i < entryValues.length; i++) {
                    CharSequence entry = entryValues[i];
                    if (entry.equals(key)) {
                        checkedItems[i] = true;
                        break;
                    }
                }
            }
        }
        
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        
        if (positiveResult && entryValues != null) {            
            StringBuffer value = new StringBuffer();
            for (int i = 0; i < entryValues.length; i++) {
                if (checkedItems[i] == true) {
                    value.append(entryValues[i]).append(";");
                }
            }
            
            if (callChangeListener(value)) {
                String val = value.toString();
                if (val.length() > 0) {
                    // Drops the trailing separator, so "a;c;" becomes "a;c"; with nothing ticked
                    // the value saved is "".
                    val = val.substring(0, val.length() - ";".length());
                }
                setValue(val);
            }
        }
    }
                
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        
        if (entries == null || entryValues == null || entries.length != entryValues.length ) {
            throw new IllegalStateException(
                "ListPreference requires an entries array and an entryValues array which are both the same length");
        }
        
        // Re-syncs the ticks from the stored value, which discards any changes a cancelled dialog
        // left in the array.
        restoreSelection();
        
        builder.setMultiChoiceItems(entries, checkedItems, new MultiChoiceListener(this));
    }
    
    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // A new array of the new length, all unchecked, keeps indexes aligned with the replaced
        // entries.
        checkedItems = new boolean[entries.length];
    }
}
