/*
 * Wraps an LruCache keyed by string whose size unit is bytes. sizeOf reports each bitmap's byte
 * count, so maxBytes caps total memory rather than the number of entries.
 */
package valreria.vkmusic.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps by key. The least recently used bitmaps are dropped so that the bytes
 * of all cached bitmaps stay within maxBytes.
 */
public class ImageCache {
	private final LruCache<String, Bitmap> memoryCache;

	public ImageCache(Context context, int maxBytes) {
		memoryCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Putting an existing key replaces the bitmap stored under it.
		memoryCache.put(key, bitmap);
	}
}
