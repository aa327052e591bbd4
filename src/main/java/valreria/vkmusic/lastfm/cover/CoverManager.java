/*
 * Single shared entry point for finding a cover image for the current track. It first checks the
 * cover database by title and then by artist, answering at once from that cache. Otherwise it
 * starts a worker thread that queries Last.fm by track, falls back to artist, and either reuses an
 * image file named after the cover's mbid or downloads it. On a successful download it also
 * records the cover in the database, so later calls hit the cache.
 */
package valreria.vkmusic.lastfm.cover;

import android.database.Cursor;
import android.util.Log;

import valreria.vkmusic.DB.CoverDBControl;
import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.lastfm.LastfmAPI;
import valreria.vkmusic.media.PlayerInfoProvider;

import java.io.File;

public class CoverManager {

    private final static String LOG_TAG = "CoverManager";
    private final static boolean D = true;
	
	private final static CoverManager instance = new CoverManager();
	
	public static CoverManager getInstance() {
		return instance;
	}

	
    private CoverManager(){
    	
    }

    // Looks up a cached cover path by title, then by artist; empty if none
    public String getCoverCache(PlayerInfoProvider coverInfoProvider) {
        // An empty string means no cached entry; loadCover relies on this exact value. The title
        // lookup wins, so the artist query runs only when no row matches the title.
        String res = "";
        Cursor c = MuzApplication.getInstance().getAudioManager().getCoverDBControl().getByName(coverInfoProvider.getTitle());

        if (c.getCount() < 1) {
                c.close();
                c = MuzApplication.getInstance().getAudioManager().getCoverDBControl().getBymArtist(coverInfoProvider.getArtist());
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    res = CoverDBControl.getPath(c);
                }
            }
        else {
        	c.moveToFirst();
			res = CoverDBControl.getPath(c);
        }
        c.close();
        Log.v(LOG_TAG, "getCoverCache: " + res);
        return res;
    }

	public void loadCover(final PlayerInfoProvider provider,
			final LastfmAPI.CoverLoadListener listener, final int ID) {

        String res = getCoverCache(provider);
        // On a cache hit the listener fires synchronously on the caller's thread. Otherwise it
        // always fires later on a worker or download thread.
        if (!"".equals(res)) {
            listener.onCoverLoaded(res, ID);
        } else {
        new Thread(new Runnable() {

			@Override
			public void run() {
                Log.v(LOG_TAG, "CoverLoadThread started");
				LastfmAPI c = new LastfmAPI();
				try {
                    Cover cover = c.loadCoverByTrack(provider.getArtist(), provider.getTitle());
                    // A track lookup returns null when the response lacks the track's album data,
                    // so the artist info is tried next.
                    if (cover == null) {
                        cover = c.loadCoverByArtist(provider.getArtist());
                        Log.v(LOG_TAG, "load cover by artist");
                    }

                    Log.v(LOG_TAG, "cover loaded: " + cover.getImgLarge());
					final Cover cov = cover;
					// Wraps the caller's listener so the cover is added to the database only after
					// a successful download, after the caller has been notified.
					LastfmAPI.CoverLoadListener coverListener = new LastfmAPI.CoverLoadListener() {

						@Override
						public void onCoverLoaded(String path, int ID) {
                            Log.v(LOG_TAG, "coverLoaded fairing");
							listener.onCoverLoaded(path, ID);
							MuzApplication.getInstance().getAudioManager().
							getCoverDBControl().addAudio(cov);
						}

						@Override
						public void onCoverLoadError(String errMessage) {
							listener.onCoverLoadError(errMessage);
						}

					};
					String path = Extension.getCoversFolderPath();
					File f = new File(path);
					if (!f.exists()) {
						f.mkdirs();
					}

                    Log.v(LOG_TAG, "cover save path: " + path + cover.getmbid() + ".png");

					// An existing file with this mbid name is reused without downloading and
					// without a new database entry.
					if ((new File(path + cover.getmbid() + ".png")).exists()) {
						listener.onCoverLoaded(
								(path + cover.getmbid() + ".png"), ID);
					} else {
						LastfmAPI.downloadCover(cover,
								path + cover.getmbid() + ".png",
								coverListener, ID);
					}
				} catch (Exception e) {
					listener.onCoverLoadError(e.getMessage());
				}

			}

		}).start();
    }
	}
	
}
