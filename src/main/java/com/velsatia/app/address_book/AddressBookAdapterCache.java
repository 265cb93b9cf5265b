package com.velsatia.app.address_book;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Contact photos keyed by lookup key, least recently used dropped first once the total size
 * passes maxBytes.
 */
public class AddressBookAdapterCache extends LruCache<String, Bitmap> {

    public AddressBookAdapterCache(int maxBytes) {
        super(maxBytes);
    }

    /**
     * Weighs each entry in bytes, the unit of maxBytes.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public Bitmap getBitmap(String key) {
        return get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }
}
