package com.lannoren.happy2011;

import android.widget.CompoundButton;

/**
 * Check box of the "set as wallpaper" option: asks for a confirmation when checked.
 */
final class OptionCheckListener implements CompoundButton.OnCheckedChangeListener {
  private OSLWPreview preview;
  
  OptionCheckListener(final OSLWPreview activity) {
    preview = activity;
  }
  @Override
  public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    preview.optionEnabled = isChecked;
    if (isChecked) {
      preview.showDialog(2);
    }
  }
}
