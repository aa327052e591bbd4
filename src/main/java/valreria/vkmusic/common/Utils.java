/*
 * Holds shared image helpers: a gray overlay for bitmaps, a fade-in setter for image views, and a
 * scroll listener that pauses the shared photo loader while a list flings. imageCache and manager
 * are static, and manager must be assigned before the listener fires because the listener calls it
 * directly.
 */
package valreria.vkmusic.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.AbsListView;
import android.widget.ImageView;

import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.photo.ImageCache;
import valreria.vkmusic.thread.PhotoLoadManager;

public class Utils {
	
    public static ImageCache imageCache;
    public static PhotoLoadManager manager;
	
	/**
	 * возвращает изображение с наложенным серым фильтрои
	 */
	public static Bitmap covered(Bitmap src, Bitmap mask) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		Bitmap res = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(res);
		Paint p = new Paint();
		canvas.drawBitmap(src, 0, 0, p);
		// ARGB color with alpha 0xCC, so the light gray covers most of the source while still
		// letting it show through.
		p.setColor(0xCCE6E6E6);
		canvas.drawRect(new Rect(0, 0, srcWidth, srcHeight), p);
		return res;
	}
	
    public static void setImageBitmap(ImageView view, Bitmap localBitmap, boolean force, Resources res) {
    	// The fade starts from transparent over the app icon set as background, so the icon shows
    	// until the bitmap fades in over 250 ms; force skips the animation.
    	if (!force) {
	    	Drawable[] layers = new Drawable[2];
	    	layers[0] = new ColorDrawable(Color.TRANSPARENT);
	    	layers[1] = new BitmapDrawable(res, localBitmap); 
	    	TransitionDrawable td = new TransitionDrawable(layers);
	    	view.setBackgroundDrawable(new BitmapDrawable(res, MuzApplication.getInstance().iconBitmap));
	    	view.setImageDrawable(td);
	    	td.startTransition(250);
    	} else {
    		view.setImageBitmap(localBitmap);
    	}
    }
    
	public static AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a fling pauses loading; idle and touch scrolling both resume it.
			if (scrollState == SCROLL_STATE_FLING) {
				manager.setPauseWork(true);
			} else {
				manager.setPauseWork(false);
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	};
}
