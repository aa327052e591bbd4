/*
 * Receives a decoded bitmap and whether it came from the cache.
 */
package valreria.vkmusic.photo;

import android.graphics.Bitmap;

public interface PhotoLoadListener {
	public void photoLoaded(Bitmap bitmap,boolean fromCache);
}
