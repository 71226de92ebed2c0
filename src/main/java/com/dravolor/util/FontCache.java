package com.dravolor.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The faces and pixel sizes of the text drawn on the watch's 96x96 screen.
 */
public class FontCache {

    public static class FontInfo {
        public Typeface face;
        public int size;

        FontInfo(Typeface face, int size) {
            this.face = face;
            this.size = size;
        }
    }

    private static FontCache sInstance;

    public final FontInfo Small = new FontInfo(Typeface.DEFAULT, 8);
    public final FontInfo Medium = new FontInfo(Typeface.DEFAULT, 12);
    public final FontInfo Large = new FontInfo(Typeface.DEFAULT_BOLD, 16);
    public final FontInfo SmallNumerals = new FontInfo(Typeface.MONOSPACE, 8);

    protected FontCache() {
    }

    public static synchronized FontCache instance(Context context) {
        if (sInstance == null) {
            sInstance = new FontCache();
        }
        return sInstance;
    }

    /**
     * The font of message bodies.
     */
    public FontInfo Get() {
        return Small;
    }
}
