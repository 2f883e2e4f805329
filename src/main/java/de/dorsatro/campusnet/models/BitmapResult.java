package de.dorsatro.campusnet.models;

import android.graphics.Bitmap;

/**
 * An image together with whether it came from the stored copy.
 */
public class BitmapResult {

    public Bitmap bitmap;
    public boolean isFromCache;

    public BitmapResult(Bitmap bitmap) {
        this(bitmap, false);
    }

    public BitmapResult(Bitmap bitmap, boolean fromCache) {
        this.bitmap = bitmap;
        this.isFromCache = fromCache;
    }
}
