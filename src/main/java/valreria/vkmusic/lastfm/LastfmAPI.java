/*
 * Looks up cover artwork through the Last.fm web API and downloads the chosen image to a file. The
 * three lookup methods each build a Fields query with the API method name and arguments, send it
 * with LastRequest, and hand the JSON to the matching Cover parser. downloadCover starts a new
 * thread per call, running a CoverDownloader that picks the largest image URL from the Cover,
 * streams it to the given path and reports the outcome through a CoverLoadListener.
 */
package valreria.vkmusic.lastfm;

import android.util.Log;

import valreria.vkmusic.lastfm.core.Fields;
import valreria.vkmusic.lastfm.core.LastRequest;
import valreria.vkmusic.lastfm.cover.Cover;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LastfmAPI {

	/**
	 * Callbacks are invoked on the download thread, not the caller's thread; ID is passed back
	 * unchanged so the caller can match a result to its request.
	 */
	public static interface CoverLoadListener {
		public void onCoverLoaded(String path, int ID);
		public void onCoverLoadError(String errMessage);
	}

	private static class CoverDownloader implements Runnable {

		private Cover cover;
		private CoverLoadListener listener;
		private int ID;
		private String path;
		int BUFFER_SIZE = 1024;
		InputStream input = null;
		OutputStream output = null;

		public CoverDownloader(Cover cover, CoverLoadListener listener,
				String path, int ID) {
			this.cover = cover;
			this.ID = ID;
			this.listener = listener;
			this.path = path;
		}

		// Picks the largest available image URL
		private String getURL() {
			String res = cover.getImgMega();
			// Strings of length two or less count as missing, so the search falls back from mega
			// to extralarge to large to medium; for example, an empty mega and a non-empty
			// extralarge yields the extralarge URL. Medium is returned even if it is null or
			// empty, and the small image is never used.
			if ((res == null) || (res.length() <= 2)) {
				res = cover.getImgExtralarge();
				if ((res == null) || (res.length() <= 2)) {
					res = cover.getImgLarge();
					if ((res == null) || (res.length() <= 2)) {
						res = cover.getImgMedium();
					}
				}
			}
			return res;
		}

		public void run() {

			try {
				Log.v("LastfmAPI", "getURL() " + getURL());
				URL url = new URL(getURL());
				URLConnection conection = url.openConnection();
				conection.connect();

				// download the file
				input = new BufferedInputStream(conection.getInputStream());
				output = new FileOutputStream(path);

				byte data[] = new byte[BUFFER_SIZE];

				int count;
				// Copies the response to the file in chunks of at most BUFFER_SIZE bytes until
				// read signals end of stream with -1.
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				if (listener != null)
					listener.onCoverLoaded(path, ID);

			} catch (Exception e) {
				// Any failure, including a null or malformed URL, removes the partly written file
				// so a later existence check on this path does not find a truncated image.
				new File(path).delete();
				if (listener != null) {
					listener.onCoverLoadError(e.getMessage());
				}
			} finally {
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
	 * Network and JSON failures propagate as exceptions, while a response without the expected
	 * album fields yields null from Cover.parse.
	 */
	public Cover loadCover(String artist, String album)
			throws IOException, MalformedURLException,
			JSONException {

		Fields fields = new Fields("album.getInfo");
		fields.addField("artist", artist);
		fields.addField("album", album);

		LastRequest request = new LastRequest();
		JSONObject res = request.sendRequest(fields);
		return Cover.parse(res);
	}

	public Cover loadCoverByTrack(String artist, String track) throws IOException,
			MalformedURLException, JSONException {

		Fields fields = new Fields("track.getInfo");
		fields.addField("artist", artist);
		fields.addField("track", track);

		LastRequest request = new LastRequest();
		JSONObject res = request.sendRequest(fields);
		return Cover.parseByTrack(res);
	}
	
	public Cover loadCoverByArtist(String artist) throws IOException, MalformedURLException,
	JSONException {

		Fields fields = new Fields("artist.getinfo");
		fields.addField("artist", artist);

		LastRequest request = new LastRequest();
		JSONObject res = request.sendRequest(fields);
		return Cover.parseByArtist(res);
}

	/**
	 * Returns at once; the result arrives only through the listener, if one is given.
	 */
	public static void downloadCover(Cover cover, String path,
			CoverLoadListener listener, int ID) {
		new Thread(new CoverDownloader(cover, listener, path, ID)).start();
	}

}
