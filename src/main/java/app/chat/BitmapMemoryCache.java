/*
 * An in-memory LRU cache of bitmaps keyed by string, where the size limit is counted in bytes
 * through getByteCount.
 */
package app.chat;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapMemoryCache extends LruCache<String, Bitmap> {
    @Override
    public final int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    public BitmapMemoryCache(int maxSize) {
        super(maxSize);
    }
}
