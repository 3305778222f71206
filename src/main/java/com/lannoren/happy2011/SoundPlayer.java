/*
 * Wraps a SoundPool that plays up to four streams at once on the music stream. loadSound registers
 * a file under its name, relative to basePath, and play looks the sound up by that same name.
 * After release the pool is null, so later loads return null and later plays do nothing.
 */
package com.lannoren.happy2011;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Hashtable;

/**
 * Sound effects of the unpacked LWP, played through a SoundPool.
 */
public final class SoundPlayer {
    private String basePath;
    SoundPool pool;
    private Hashtable soundIds = new Hashtable();

    public SoundPlayer(Context context, String path) {
        basePath = path;
        pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    }

    // SoundPool cannot play midi: only sampled sounds are loaded
    public final Object loadSound(String fileName) {
        // The suffix check ignores case, so ".MID" is refused too.
        if (pool == null || fileName.toLowerCase().endsWith(".mid"))
            return null;
        int id = pool.load(basePath + "/" + fileName, 1);
        // SoundPool.load returns 0 when the file cannot be loaded.
        if (id <= 0)
            return null;
        Integer soundId = new Integer(id);
        // Loading the same name again replaces the stored id; the earlier sample stays in the
        // pool.
        soundIds.put(fileName, soundId);
        return soundId;
    }

    public final int getLoadedCount() {
        return soundIds.size();
    }

    // loop: extra repeats (-1 = forever), rate: playback speed 0.5..2
    public final void play(String fileName, int loop, float rate) {
        Integer soundId = (Integer) soundIds.get(fileName);
        // Unknown names are ignored; volume is full on both channels with priority 1, and the rate
        // is clamped, so 3 becomes 2.0 and 0.2 becomes 0.5.
        if (pool != null && soundId != null)
            pool.play(soundId.intValue(), 1.0F, 1.0F, 1, loop, Math.max(0.5F, Math.min(2.0F, rate)));
    }

    public final void release() {
        if (pool != null) {
            pool.release();
            pool = null;
        }
        // Clearing the map makes getLoadedCount return 0.
        soundIds.clear();
    }
}
