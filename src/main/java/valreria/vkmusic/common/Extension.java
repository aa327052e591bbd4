/*
 * Builds the app's storage paths and reads and writes a few preference values. External paths all
 * grow from the app folder on external storage, with cache and covers nested below it, while app
 * state lives under the internal files directory. All preferences share one SharedPreferences
 * file, opened through the application instance on each call. checkFolders creates the external,
 * app-state and cache directories so later file writes have a place to go.
 */
package valreria.vkmusic.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.connection.AppInfo;

import java.io.File;

public class Extension {
	
	private static final String LOG_TAG = "Extension";
	
	private static final String PREFS_PATH = "PREFS_PATH";
	private static final String PREFS_AUDIO_PATH = "audio_PATH";
	private static final String PREFS_DONT_SHOW_RATE = "dont_show_rate";
	private static final String CACHE_FOLDER = "cache";
	private static final String COVERS_FOLDER = "covers";
	
	public static String getExternalAppDirPath() {
		// The result ends with a separator, so callers append names directly.
		return Environment.getExternalStorageDirectory() + File.separator + AppInfo.APP_DIR + File.separator; 
	}
	
	public static String getInternalAppDirPath(Context context) {
		return context.getFilesDir() + File.separator; 
	}
	
	public static String getAppStateDirPath(Context context) {
		Log.v(LOG_TAG, context.getFilesDir() + File.separator + "appstate" + File.separator);
		return getInternalAppDirPath(context) + "appstate" + File.separator;
	}
	
	public static String getAudioFolderPath() {
		SharedPreferences settings = MuzApplication.getInstance().getSharedPreferences(PREFS_PATH, 0);
	    // A saved custom path wins; otherwise the external app folder is used, and a separator is
	    // appended in both cases.
	    return settings.getString(PREFS_AUDIO_PATH, getExternalAppDirPath()) + File.separator;
	}
	
	public static String getAudioPath(String audioName) {
		// Example: "Song" becomes the audio folder path plus "Song.mp3".
		return getAudioFolderPath() + Extension.filterFileName(audioName) + ".mp3";
	}
	
	public static String filterFileName(String name) {
		StringBuilder res = new StringBuilder();
		String candidate;
		
		// Names are cut to their first 50 characters before filtering, so the result is never
		// longer than 50.
		if (name.length() > 50) {
			candidate = name.substring(0, 50);
		} else 
			candidate = name; 
		char []mas = candidate.toCharArray();
		for (int i = 0; i < candidate.length(); ++i) {
			if (acceptFileNameCharacter(mas[i])) {
				res.append(mas[i]);
			} else {
				// Each rejected character becomes one underscore, so the length is kept: "AC/DC:
				// Live!" becomes "AC_DC_ Live_".
				res.append('_');
			}
		}
		return res.toString();
	}
	
	public static boolean acceptFileNameCharacter(char c) {
		// Accepts basic Latin and Cyrillic letters of either case, digits and the plain space;
		// everything else, including punctuation and path separators, is rejected.
		return (c >= 'a' && c <= 'z') || (c >= 'а' && c <= 'я') || (c >= 'A' && c <= 'Z') ||
				(c >= 'А' && c <= 'Я') || (c >= '0' && c <= '9') || c == ' ';
	}
	
	public static void saveCustomAudioPath(String path) {
		SharedPreferences settings = MuzApplication.getInstance().getSharedPreferences(PREFS_PATH, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_AUDIO_PATH, path);
		// commit writes synchronously, so getAudioFolderPath sees the new path as soon as this
		// returns.
		editor.commit();
	}
	
	public static void saveDontShowChecked(boolean val) {
		SharedPreferences settings = MuzApplication.getInstance().getSharedPreferences(PREFS_PATH, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFS_DONT_SHOW_RATE, val);
		editor.commit();
	}
	
	public static boolean getDontShowChecked() {
		return MuzApplication.getInstance().getSharedPreferences(PREFS_PATH, 0).getBoolean(PREFS_DONT_SHOW_RATE, false);
	}
	
	public static String getCachePath() {
		return getExternalAppDirPath() + CACHE_FOLDER + File.separator;
	}
	
	public static String getCoversFolderPath() {
		return getCachePath() + COVERS_FOLDER + File.separator;
	}
	
	public static ProgressDialog getProgressDialog(Context context, String title, boolean isClosable) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(title);
		progressDialog.setCancelable(isClosable);
		return progressDialog;
	}

	public static String SQLEcrane(String s) {
		// Doubles each single quote for use inside an SQL string literal: "it's" becomes "it''s".
		return s.replaceAll("'", "''");
	}

	public static String getImagePath(String url) {
		// The file name is the URL's String hash, which may be negative, giving names such as
		// "-123.jpg".
		return getCachePath() + url.hashCode() + ".jpg";
	}
	
	public static void checkFolders(Context context) {
		File f = new File(getExternalAppDirPath());
		// mkdirs also creates missing parents; its result is only logged, so a failure does not
		// stop the later checks.
		if (!f.exists()) {
			boolean res = f.mkdirs();
			Log.v(LOG_TAG, "create dir: " + f.getAbsolutePath() + " " + res);
		} 
		File appStateDir = new File(getAppStateDirPath(context));
		if (!appStateDir.exists()) {
			boolean res = appStateDir.mkdirs();
			Log.v(LOG_TAG, "create dir: " + appStateDir.getAbsolutePath() + " " + res);
		}
		File cacheDir = new File(getCachePath());
		if (!cacheDir.exists()) {
			boolean res = cacheDir.mkdirs();
			Log.v(LOG_TAG, "create dir: " + cacheDir.getAbsolutePath() + " " + res);
		}
	}

	public static String getResource(Context context, int res) {
		return context.getResources().getString(res);
	}
}
