package com.lannoren.happy2011;

/**
 * Receives the colour chosen in the colour picker.
 */
interface ChoiceCallback {
    void setColor(int color);
}
