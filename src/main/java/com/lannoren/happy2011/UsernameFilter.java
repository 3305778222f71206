package com.lannoren.happy2011;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Allows only letters and digits in an input field.
 */
final class UsernameFilter implements InputFilter {
  
  /** Register activity. */
  private OSLWRegister register;

  /**
   * Validates input in the signup form.
   * @param activity Register activity
   */
  UsernameFilter(final OSLWRegister activity) {
    register = activity;
  }
  
  /**
   * Rejects input that contains characters other than letters and digits.
   * @param source Inserted text
   * @param start Start offset
   * @param end Final offset
   * @param dest Existing text
   * @param dstart Destination start
   * @param dend Destination end
   * @return Blank string to reject the input, or null to accept it
   */
  @Override
  public final CharSequence filter(final CharSequence source,
      final int start, final int end, final Spanned dest,
      final int dstart, final int dend) {
    CharSequence result = null;
    // Only the inserted range start..end is checked. Text already in dest is not checked again.
    for (int i = start; i < end; i++) {
      // isLetterOrDigit accepts Unicode letters and digits, not only ASCII.
      if (!Character.isLetterOrDigit(source.charAt(i))) {
        // The empty string drops the whole insertion. Pasting "ab-c" inserts nothing at all.
        result = "";
        break;
      }  
    }
    // A null result keeps the inserted text unchanged.
    return result;
  }
  }
