package com.lannoren.happy2011;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/***
  	Implements a SeekBar preference. SeekBarPreference is persistent. This means that the
  	SeekBar (slide-bar) value will be saved to the {@link android.content.SharedPreferences}
  	
  	This preference will store a integer into the SharedPreferences.
  	
    A preference that allows the user to choose a value
    by use of a seek bar shown in a dialog. The user can select an integer
    between 0 and the configured maximum.
    
    XML attributes read: android:dialogMessage and android:text (string resources),
    android:max and android:defaultValue.
*/
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	
	private TextView messageView;
	private SeekBar seekBar;
	private TextView valueView;

	private int value = 0;
	private Context context;
	private String dialogMessage;
	/**
	 * Value suffix: appended after the displayed value, for example " %" shows "50 %"
	 */
	private String suffix;
	private int defaultValue;
	/**
	 * The maximum value the seek bar can configure
	 */
	private int maxValue;
	
	
	
	/**
	 * Constructor for SeekBarPreference from xml
	 * 
	 * @param context
	 * 			The context of the view 
	 * @param attrs
	 * 			The attributes of the XML tag that is inflating the view.
	 */
	public SeekBarPreference(Context context, AttributeSet attrs) {
		// dialogMessage and text must be resource references in the android namespace. A literal
		// string reads as id 0 and becomes null. max defaults to 100 and defaultValue to 0.
		super(context, attrs);
		
		this.context = context;
		
		//Message to display when dialog is open
		int messageId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
			"dialogMessage", 0);
		dialogMessage = messageId == 0 ? null : context.getString(messageId);
		//suffix of display value
		int suffixId = attrs.getAttributeResourceValue(
			"http://schemas.android.com/apk/res/android",
			"text", 0);
		suffix = suffixId == 0 ? null : context.getString(suffixId);
		
		defaultValue = attrs.getAttributeIntValue(
			"http://schemas.android.com/apk/res/android",
			"defaultValue", 0);
		maxValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", 
				"max", 100);
		
	}
	
	
	@Override
	protected void onBindDialogView(View view) {
		// Runs each time the dialog is shown, after onCreateDialogView has made seekBar. The max
		// is set before the progress because SeekBar clamps progress to the current max.
		super.onBindDialogView(view);
		//Set maximum value of seek bar
		seekBar.setMax(maxValue);
		//Set current value
		seekBar.setProgress(value);			
	}
	
	/*
	 * Creates the custom dialog for this seekBarPrefence
	 * @see android.preference.DialogPreference#onCreateDialogView()
	 */
	@Override
	protected View onCreateDialogView() {
		
		
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);
		
		
		messageView = new TextView(context);
	
		if (dialogMessage!=null) {
		messageView.setText(dialogMessage);
		}
		layout.addView(messageView);
		
		
		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);		
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView( valueView, params);
		
		
		seekBar = new SeekBar(context);		
		seekBar.setOnSeekBarChangeListener(this);		
		layout.addView(seekBar, new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The value is loaded before setProgress. setProgress can fire onProgressChanged, which
		// persists the value and notifies listeners.
		if (shouldPersist())
			value = getPersistedInt((defaultValue));
	
		//Set maximum value of seek bar
		seekBar.setMax(maxValue);
		//Set current value
		seekBar.setProgress(value);
		
		return layout;
	}

	
	
	/**
	 * Every update of the seekbar updates the TextView
	 */
	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		// Changes persist as the bar moves, not when the dialog closes.
		String text = String.valueOf(newValue);
		valueView.setText(suffix == null ? text : text.concat(suffix));
		if (shouldPersist())
			persistInt(newValue);

		// Notify activity about changes (to update preference summary line)
		callChangeListener(new Integer(newValue));
	}


	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// On restore, the XML default read in the constructor is the fallback. Otherwise the
		// passed default must be an Integer.
		if (restore)
 			value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
		else
 			value = (Integer) defaultValue;
	}


	
	@Override
	public void onStartTrackingTouch(SeekBar seek) {
		// not used
		
	}

	
	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		// not used
	}
}
