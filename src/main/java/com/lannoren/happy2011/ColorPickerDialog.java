package com.lannoren.happy2011;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

/**
 * Dialog showing the colour picker; hands the chosen colour back and closes.
 */
final class ColorPickerDialog extends Dialog implements ChoiceCallback {
    /** Default colour offered by the picker (black, as AppConfig's defaults) */
    private static final int DEFAULT_COLOR = Color.BLACK;

    private ChoiceCallback listener;
    private int initialColor;

    /**
     * The listener receives the picked colour; initialColor is the one shown first.
     */
    ColorPickerDialog(Context context, ChoiceCallback listener, String key, int initialColor) {
        super(context);
        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker calls back setColor on this dialog, not on the listener directly.
        setContentView(new ColorPickerView(getContext(), this, initialColor, DEFAULT_COLOR));
    }

    @Override
    public final void setColor(int color) {
        listener.setColor(color);
        dismiss();
    }
}
