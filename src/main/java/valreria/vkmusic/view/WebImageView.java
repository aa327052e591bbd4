/*
 * Shows a remote image, optionally combined with a cover bitmap, using a file cache keyed by URL.
 * When the cached file exists, setImageURL loads it through a shared manager. Otherwise it shows
 * the app icon and queues a download on one worker thread shared by every instance. The download
 * writes to a .part file, renames it when complete and then follows the same cached-file route.
 * The hash of the latest URL is the shared state that lets a queued or running download notice it
 * is stale and stop.
 */
package valreria.vkmusic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import valreria.vkmusic.R;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.common.Utils;
import valreria.vkmusic.photo.PhotoLoadListener;
import valreria.vkmusic.thread.ImageLoadListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebImageView extends ImageView {

	private static final String			LOG_TAG		= "Mugbe_WebImageView";

	private String						currentURL;

	public WebImageView(Context context) {
		super(context);
		init(context);
	}

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private Bitmap						cover;
	private boolean						covered;

	/**
	 * Runs on whatever thread the manager calls back on, so drawing is posted to the main looper;
	 * the covered flag is read when the image arrives, not when it was requested.
	 */
	private PhotoLoadListener			loadListener	= new PhotoLoadListener() {

															@Override
															public void photoLoaded(final Bitmap bmp,final boolean instantly) {

																handler.post(new Runnable() {

																	@Override
																	public void run() {
																		if (covered) {
																			Utils.setImageBitmap(
																					WebImageView.this, Utils.covered(bmp, cover), instantly,
																					context.getResources());
																		} else
																			Utils.setImageBitmap(WebImageView.this, bmp, instantly,
                                                                                    context.getResources());

																	}
																});

															}
														};

	private Context						context;

	/**
	 * Hash of the latest requested URL, written by setImageURL and read by the download thread,
	 * hence volatile.
	 */
	private volatile int				hash;

	private Handler						handler;

	public void setImageURL(String url, Bitmap cover) {

		// Skips the work when both the URL and the cover object are unchanged; covers are compared
		// by reference.
		if (!currentURL.equals(url) || cover != this.cover) {

			// A null cover keeps the old bitmap but turns covering off.
			if (cover != null) {
				this.cover = cover;
				covered = true;
			} else {
				covered = false;
			}

			currentURL = url;
			hash = url.hashCode();
			File file = new File(Extension.getImagePath(currentURL));
			if (file.exists()) {
				setImage(file.getAbsolutePath());
			} else {
				setImageResource(R.drawable.icon);
				service.execute(new ImageLoader(url, imageLoadListener));
			}
		}
	}

	private void setImage(final String imagePath) {

		handler.post(new Runnable() {

			@Override
			public void run() {
				Utils.manager.load(imagePath, WebImageView.this, loadListener);

			}
		});
	}

	/**
	 * Downloads from every view run one at a time on this single thread.
	 */
	private static final ExecutorService	service			= Executors.newFixedThreadPool(1);

	private class ImageLoader implements Runnable {

		private String				path;

		int							BUFFER_SIZE		= 1024;

		static final String			PART			= ".part";

		private ImageLoadListener	listener;

		InputStream					input			= null;
		OutputStream				output			= null;

		public ImageLoader(String path, ImageLoadListener listener) {
			this.path = path;
			this.listener = listener;
		}

		@Override
		public void run() {
			// A request that was replaced before its turn exits without connecting.
			if (path.hashCode() == hash) {

				try {
					Log.v(LOG_TAG, "Start loaf " + path);
					URL url = new URL(path);
					String outPath = Extension.getImagePath(path);

					URLConnection conection = url.openConnection();
					conection.connect();

					input = new BufferedInputStream(conection.getInputStream());
					// Written beside the cache path and renamed once whole, so that path only
					// ever holds whole photos.
					output = new FileOutputStream(outPath + PART);

					byte data[] = new byte[BUFFER_SIZE];
					int count = 0;
					while ((count = input.read(data)) != -1) {
						// Checked for each 1024-byte chunk, so a changed URL aborts within one
						// read and the partial file is discarded.
						if (path.hashCode() == hash)
							output.write(data, 0, count);
						else {
							decline();
							break;
						}

					}

					// the download finished; drop it if the requested URL changed meanwhile
					if (count == -1) {
						// Reached only when the stream ended, since a break leaves count at the
						// last chunk size; the URL is checked once more before committing.
						if (path.hashCode() == hash) {
							output.close();
							new File(outPath + PART).renameTo(new File(outPath));
							if (listener != null)
								listener.imageLoaded(outPath);
						} else
							decline();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "error: " + e.getMessage());
					decline();
				} finally {
					// Closes the streams again even if the success or decline path already closed
					// them; errors from close are ignored.
					try {

						if (output != null)
							output.close();
						if (input != null)
							input.close();

					} catch (Exception e) {

					}

				}

			}
		}

		/**
		 * Deletes the partial file beside the cache path; a whole photo is never removed.
		 */
		private void decline() {
			try {

				if (output != null)
					output.close();
				if (input != null)
					input.close();

			} catch (Exception e) {}
			File file = new File(Extension.getImagePath(path) + PART);
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * Feeds a finished download back into the cached-file path; load errors are ignored.
	 */
	private ImageLoadListener	imageLoadListener	= new ImageLoadListener() {

														@Override
														public void imageLoadError(String error) {}

														@Override
														public void imageLoaded(String outPath) {
															setImage(outPath);
														}
													};

	private void init(Context context) {
		currentURL = "";
		this.context = context;
		// Every post runs on the main looper, whichever thread calls setImageURL.
		handler = new Handler(context.getMainLooper());
	}
}
