/*
 * Gives Volley's ImageLoader one process-wide in-memory bitmap cache, created lazily by
 * getInstance and accessed through getBitmap and putBitmap.
 */
package net.ralnovik.lock4whatsapp.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley image caches
 *
 */
public class VolleyImageCache implements ImageLoader.ImageCache{

    static VolleyImageCache INSTANCE;

    /**
     * Bounded by real bitmap bytes: a 256x256 ARGB_8888 bitmap counts 262144, so sixteen fit in 4
     * MiB before least recently used entries are evicted.
     */
    public LruCache<String, Bitmap> bitmapLruCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {

            return value.getByteCount();
        }
    };

    private VolleyImageCache() {
    }

    /**
     * Synchronized so two threads calling it first cannot each create an instance.
     */
    public static synchronized VolleyImageCache getInstance(){

        if(INSTANCE == null) {
            INSTANCE = new VolleyImageCache();
        }

        return INSTANCE;
    }

    @Override
    public Bitmap getBitmap(String key) {
        return bitmapLruCache.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        bitmapLruCache.put(key, bitmap);
    }
}
