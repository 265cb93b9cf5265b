package com.velsatia.app.utilities;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * A subclass of {@linkplain android.support.v4.util.LruCache} that caches Bitmaps, accessed by their String URIs.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> {

    /**
     * Weighs each entry in kilobytes, the same unit as the size budget passed to the constructor.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return sizeInKb(key, bitmap);
    }

    public static int getDefaultLruCacheSize() {
        // Heap limit in KB. For example, a 256 MB heap gives 262144 KB, so the default budget is
        // 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        Logger.logDebug("LruBitmapCache", "max memory=" + maxMemory);

        // Use 1/8th of the available memory for this memory cache
        return maxMemory / 8;
    }

    public LruBitmapCache() {
        this(getDefaultLruCacheSize());
    }

    public LruBitmapCache(int sizeInKB) {
        super(sizeInKB);
    }

    protected int sizeInKb(String uri, Bitmap bitmap) {
        // Integer division rounds down, so a bitmap under 1024 bytes weighs 0 KB.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024; // These are Kb. Returns size of the Bitmap in Kb
    }
}
