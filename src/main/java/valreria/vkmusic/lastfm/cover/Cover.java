/*
 * Holds an artist name, an album or track name, an identifier and image URLs of several sizes, all
 * parsed from Last.fm JSON. Each static parse method reads a different response shape (album info,
 * track info or artist info), fills the identifier and then hands the "image" array to
 * parseImagesArray. Any missing key makes the parser return null instead of throwing.
 */
package valreria.vkmusic.lastfm.cover;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cover implements Serializable{

	private static final long serialVersionUID = 1L;

	private String imgSmall, imgMedium, imgLarge, imgExtralarge, imgMega,
			mbid;

	public final String artist, name;

	private Cover(String artist, String name) {
		this.artist = artist;
		this.name = name;
	}

	public String getImgSmall() {
		return imgSmall;
	}

	public String getImgMedium() {
		return imgMedium;
	}

	public String getImgLarge() {
		return imgLarge;
	}

	public String getImgExtralarge() {
		return imgExtralarge;
	}

	public String getImgMega() {
		return imgMega;
	}

	public String getmbid() {
		return mbid;
	}

	public static Cover parse(JSONObject json) {
		Cover res = null;
		try {
			JSONObject album = json.getJSONObject("album");
			res = new Cover(album.getString("artist"), album.getString("name"));
			res.mbid = album.getString("mbid");
			JSONArray images = album.getJSONArray("image");

			parseImagesArray(images, res);

		} catch (JSONException e) {
			// A missing key at any step discards the partly filled cover, so callers only ever see
			// complete covers or null.
			res = null;
		}
		return res;
	}

	public static Cover parseByTrack(JSONObject json) {
		Cover res = null;
		try {
			JSONObject album = json.getJSONObject("track").getJSONObject(
					"album");
			res = new Cover(album.getString("artist"), album.getString("title"));
			res.mbid = album.getString("mbid");
			// When mbid is shorter than four characters (for example ""), the sum of the artist
			// and title hash codes stands in for it. The int sum may wrap around and come out
			// negative, for example "-123"; CoverManager uses this value as the image file name.
			if (res.mbid.length() < 4){
				res.mbid = String.valueOf(res.artist.hashCode() + res.name.hashCode());
			}
			JSONArray images = album.getJSONArray("image");

			parseImagesArray(images, res);

		} catch (JSONException e) {
			res = null;
		}
		return res;
	}
	
	public static Cover parseByArtist(JSONObject json) {
		Cover res = null;
		try {
			JSONObject album = json.getJSONObject("artist");
			// Artist responses have no album, so the name is empty and the artist name alone feeds
			// the fallback identifier.
			res = new Cover(album.getString("name"), "");
			res.mbid = album.getString("mbid");
			if (res.mbid.length() < 4){
				res.mbid = String.valueOf(res.artist.hashCode());
			}
			JSONArray images = album.getJSONArray("image");

			parseImagesArray(images, res);

		} catch (JSONException e) {
			res = null;
		}
		return res;
	}

	private static void parseImagesArray(JSONArray images, Cover cover)
			throws JSONException {
		// An entry whose size matches none of the five names is ignored, and a later entry of the
		// same size overwrites an earlier one. An entry without "size" or "#text" throws, which
		// makes the calling parser return null.
		for (int i = 0; i < images.length(); i++) {
			JSONObject image = images.getJSONObject(i);
			if ("small".equals(image.getString("size"))) {
				cover.imgSmall = image.getString("#text");
			}
			if ("medium".equals(image.getString("size"))) {
				cover.imgMedium = image.getString("#text");
			}
			if ("large".equals(image.getString("size"))) {
				cover.imgLarge = image.getString("#text");
			}
			if ("extralarge".equals(image.getString("size"))) {
				cover.imgExtralarge = image.getString("#text");
			}
			if ("mega".equals(image.getString("size"))) {
				cover.imgMega = image.getString("#text");
			}
		}
	}

}
