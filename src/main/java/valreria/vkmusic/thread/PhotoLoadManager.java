/*
 * Loads thumbnails for ImageViews without blocking the caller. load checks the memory cache first;
 * on a miss it sets an AsyncDrawable placeholder referring to a new PhotoLoader and queues that
 * loader on Worker. The loader waits while work is paused, decodes the file scaled toward
 * thumbNailSize, caches the bitmap and calls the listener unless cancelled. A new load on the same
 * view cancels a loader for different data, found through the view's drawable.
 */
package valreria.vkmusic.thread;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.common.Utils;
import valreria.vkmusic.photo.PhotoLoadListener;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class PhotoLoadManager {
	private Context context;
	private Resources resources;
	
	private int thumbNailSize;
	
	private Bitmap mLoadingBitmap;
	private final Object mPauseWorkLock = new Object();
	
	/**
	 * Guarded by mPauseWorkLock; while this is true, loaders block before decoding.
	 */
	protected boolean mPauseWork = false;
	
	private static final String LOG_TAG = "mugbe_PhotoLoadManager";
	
	public PhotoLoadManager(Context context,int thumbNailSize){  
		this.context = context;
		this.resources = context.getResources();
		this.thumbNailSize = thumbNailSize;
		this.mLoadingBitmap =  MuzApplication.getInstance().iconBitmap;
		
	}
	
	/**
	 * Resuming with false wakes every loader waiting on the lock.
	 */
	public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }
	
	/**
	 * On a cache hit the listener is called at once on the caller's thread with fromCache true,
	 * and the view's drawable is left as it is. On a miss the listener is called later on the
	 * Worker thread.
	 */
	public void load(String data,ImageView imageView,PhotoLoadListener listener){
		if (cancelPotentialWork(data, imageView)) {
			
				Bitmap b = Utils.imageCache.getBitmapFromMemCache(data);
				if (b != null){
					listener.photoLoaded(b, true);
				}else{
					final PhotoLoader loader = new PhotoLoader(listener,data);
					AsyncDrawable asyncDrawable = new AsyncDrawable(resources, mLoadingBitmap, loader);
					
					imageView.setImageDrawable(asyncDrawable);
					Worker.getInstance().execute(loader);
				}
		}
	}
	
	 /**
	  * Returns false only when the view already has a live loader for equal data, so a repeat
	  * request is dropped. A loader for other data is cancelled and true is returned.
	  */
	 public static boolean cancelPotentialWork(String data, ImageView imageView) {
	        final PhotoLoader loader = getPhotoLoader(imageView);

	        if (loader != null) {
	            final String bitmapData = loader.getData();
	            if (!bitmapData.equals(data)) {
	                loader.cancel();
	            } else {
	                // The same work is already in progress
	                return false;
	            }
	        }
	        // No task associated with the ImageView, or an existing task was
	        // cancelled
	        return true;
	    }
	
	/**
	 * A null view, or one showing anything but an AsyncDrawable, counts as having no loader.
	 */
	private static PhotoLoader getPhotoLoader(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getPhotoLoader();
            }
        }
        return null;
    }


	
	public Bitmap load(String path){
        int targetW = thumbNailSize;
        int targetH = thumbNailSize;

        // Get the dimensions of the image
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Example: an 800x600 file with thumbNailSize 100 gives min(8, 6) = 6. A file smaller than
        // the target gives 0, which the decoder treats as no reduction.
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

            // Decode the image file into a Bitmap scaled down towards the thumbnail size
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            
            bmOptions.inPurgeable = true;
            

        return BitmapFactory.decodeFile(path, bmOptions);

	}
	static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so that the placeholder does not keep a loader alive; once the loader is collected,
         * the view counts as having no task.
         */
        private final WeakReference<PhotoLoader> loader;

        public AsyncDrawable(Resources res, Bitmap bitmap, PhotoLoader photoloader) {
            super(res, bitmap);
            loader = new WeakReference<PhotoLoader>(photoloader);
        }

        public PhotoLoader getPhotoLoader() {
            return loader.get();
        }
    }
	
	
	private class PhotoLoader implements Runnable{
		private PhotoLoadListener listener;
		private volatile boolean work = true;
		private String path;
		public PhotoLoader(PhotoLoadListener listener, String path) {
			this.listener = listener;
			this.path = path;
		}
		
		public void cancel(){
			work = false;
		}
		
		public String getData() {
	        return path;
	    }

		@Override
		public void run() {
			if (work){
				synchronized (mPauseWorkLock) {
	                // The loop rechecks work, so a loader cancelled during the pause stops waiting
	                // once it is woken.
	                while (mPauseWork && work) {
	                    try {
	                        mPauseWorkLock.wait();
	                    } catch (InterruptedException e) {}
	                }
				}
				Bitmap res = load(path);
				
				// The bitmap is cached even if the loader was cancelled meanwhile; only the
				// listener call depends on work.
				if (res!=null){
					if (path!=null)
						Utils.imageCache.addBitmapToMemoryCache(path, res);
				}
				
				 // res is null when the file cannot be decoded, and the listener then receives
				 // null.
				 if (work)
					 listener.photoLoaded(res, false);
				
			}	
		}
		
	}

}
