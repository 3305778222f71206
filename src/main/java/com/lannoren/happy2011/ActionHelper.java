package com.lannoren.happy2011;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

/*
 * Class used to perform "notification" actions, when triggered
 * by an OSLiveWallpaper component.
 */

public final class ActionHelper 
{
	/**
	 * Last notification id handled. showMessage reloads it from AppConfig.bidFile on every call
	 * and writes it back at the end.
	 */
	private int savedValue;
	
	/**
	 * Strips the text after the first semicolon found in given input string.
	 * 
	 * @param inputText a string
	 * @return the input string without anything from the first semicolon on,
	 * or the whole input string if no semicolon is found after the first character;
	 * null for a null or empty input
	 */
	private static String beforeSemicolon(String inputText)
	{
		String rString = null;
		
		if (inputText == null || inputText.length() == 0) 
			return rString;

		// Example: "Ok;whttp..." gives "Ok". A semicolon at index 0 is not treated as a separator,
		// so the whole string comes back.
		int stopIndex = inputText.indexOf(";");		
		if (stopIndex > 0) // skip if -1
			rString = inputText.substring(0, stopIndex);
		else 
			rString = inputText;
		
		return rString;
	}
	
	/**
	 * Returns the text between the first and the second semicolon of given input string.
	 * 
	 * @param inputText a string
	 * @return the second semicolon-separated part of the input string,
	 * or null if no such part exists
	 */
	private static String afterSemicolon(String inputText)
	{
		String rString = null;
		
		if (inputText == null || inputText.length() == 0) 
			return rString;

		// split drops trailing empty parts, so "Ok;" yields null. Only the second part is kept, so
		// "a;b;c" gives "b".
		String[] parts = inputText.split(";");		
		if (parts.length < 2) // not a valid pair if no ";" is found 
			return rString;
		
        rString = parts[1];
		return rString;
	}
	
	/**
	 * Show an alert if current notification id is different from the last saved one,
	 * or if forced action is requested.
	 * 
	 * @param message the dialog message to show
	 * @param button1 optional: ok button text, optionally followed by an Intent or URL text
	 * @param button0 optional: cancel button text, optionally followed by an Intent or URL text
	 * @param newValue the new notification id
	 * @param forced 1 to show the message without checking the saved id
	 */
	public final void showMessage(String message, String button1, 
			String button0, int newValue, int forced)
	{
		try
		{
			// A missing or non-numeric file is ignored. savedValue then keeps its in-memory value,
			// which is 0 on first use.
			this.savedValue = Integer.parseInt(
					TagMatcher.readFirstLine(AppConfig.bidFile));
		}
		catch (Exception e) 
		{
		}
		
		// normal notification, show message only if bid<>notification
		// forced action, show message without checking
		if (forced == 1 || newValue != this.savedValue) 
		{
			// split actions/texts
			String button1_action = afterSemicolon(button1);
			String button0_action = afterSemicolon(button0);
			
			// strip actions
			button1 = beforeSemicolon(button1);
			button0 = beforeSemicolon(button0);
			
			// show the alert dialog
			OSLWTabs tmpTabs = OSLWTabs.getInstance();
			
			// The type 1003 and these bundle keys are what the receiving handler must read.
			// Renaming a key here means changing it on that side too.
			Message msg = tmpTabs.handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("type", 1003);
			b.putString("txt", message);
			b.putString("ok", button1);
			b.putString("oaction", button1_action);
			b.putString("cancel", button0);
			b.putString("caction", button0_action);
			msg.setData(b);
			tmpTabs.handler.sendMessage(msg);
		}
		
		// update the stored value (even if not changed)
		this.savedValue = newValue;
		// Written even when no dialog was shown, so the same id is shown only once unless forced
		// is 1.
		TagMatcher.writeTextFile(
				AppConfig.bidFile, String.valueOf(this.savedValue));		
	}

	/**
	 * Method used to perform the action stored inside a notification.
	 * 
	 * @param context the parent activity
	 * @param actionString a string representing the action to perform, starting with
	 * "i" (Intent) or "w" (Web link), followed by the Intent/URL
	 */
	public static void launch(Context context, String actionString)
	{
		// remove the first character and get the text
		String actionText = actionString.substring(1);
		
		// 'i' for Intent
		if (actionString.charAt(0) == 'i')
		{
			// actionString must be at least one character long, or substring(1) above throws.
			// Failures to start an activity are swallowed, so a bad action does nothing.
			try
			{
				context.startActivity(new Intent(actionText));
			} 
			catch (Exception e) 
			{	
			}
		}
		// 'w' for Web request
		else if (actionString.charAt(0) == 'w')
		{
			try
			{
				// The text after the leading 'w' is opened as a URI with ACTION_VIEW. Any other
				// first character is ignored.
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(actionText)));
			}
			catch(Exception e)
			{				
			}
		}
	}
}
