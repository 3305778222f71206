/*
 * Loads typefaces from font files in one folder and keeps each in a map keyed by file name, so a
 * font file is read only once. The map is created lazily on the first non-empty request; a null or
 * empty name returns null without touching it.
 */
package com.lannoren.happy2011;

import android.graphics.Typeface;

import java.io.File;
import java.util.Hashtable;

public final class TypefaceCache {
    private String basePath;
    private Hashtable typefaceMap;

    public TypefaceCache(String fontFolderPath) {
        this.basePath = fontFolderPath;
    }

    public final Typeface getTypeface(String fontFileName) {
        Typeface typeface = null;
        if (!(fontFileName == null || fontFileName.length() == 0)) {
            if (this.typefaceMap == null) {
                this.typefaceMap = new Hashtable();
            }
            typeface = (Typeface) this.typefaceMap.get(fontFileName);
            if (typeface == null) {
                // The path is the base folder, the platform separator and the name, so fonts and
                // a.ttf give fonts/a.ttf on Android.
                typeface = Typeface.createFromFile(this.basePath + File.separator + fontFileName);
                if (typeface == null) {
                    typeface = null;
                } else {
                    this.typefaceMap.put(fontFileName, typeface);
                }
            }
        }
        return typeface;
    }
}
