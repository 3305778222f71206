package com.lannoren.happy2011;

import android.content.DialogInterface;

/**
 * Listener for multiple option selection in a list preference.
 */
final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
  
  /** Multi-select list preference. */
  private ListPreferenceMultiSelect preference;
  
  /**
   * Adds a list multiselect click listener to a preference.
   * @param pref Multi-select list preference
   */
  MultiChoiceListener(final ListPreferenceMultiSelect pref) {
    preference = pref;
  }

  /**
   * Processes checkbox change via multiple option selection.
   * @param dialog Checkbox dialog
   * @param clicked Checkbox number
   * @param selected Checkbox chosen value  
   */
  @Override
  public final void onClick(final DialogInterface dialog, final int clicked, final boolean selected) {
    // clicked indexes checkedItems directly, so the array needs one slot per option. An index out
    // of range throws ArrayIndexOutOfBoundsException.
    preference.checkedItems[clicked] = selected;
  }
}
