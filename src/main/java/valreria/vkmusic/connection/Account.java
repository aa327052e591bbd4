/*
 * Holds a VK access token and user id and keeps them in a private SharedPreferences file. save
 * writes both keys and getRestored reads them back into a new Account. isLogined judges sign-in by
 * the token alone, so the id is never consulted.
 */
package valreria.vkmusic.connection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in VK account. Its token and user id are kept in the app's SharedPreferences, so a
 * login survives restarts.
 */
public class Account {
	private static final String PREFS_ACCOUNT = "PREFS_ACCOUNT";
	private static final String PREFS_TOKEN = "access_token";
	private static final String PREFS_UID = "user_id";

	public String access_token;
	public long user_id;

	public Account(String token, long uid) {
		access_token = token;
		user_id = uid;
	}

	public void save(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_ACCOUNT, 0).edit();
		editor.putString(PREFS_TOKEN, access_token);
		editor.putLong(PREFS_UID, user_id);
		// commit writes synchronously, so the account is on disk when save returns and an
		// immediate getRestored sees it.
		editor.commit();
	}

	/**
	 * Never null: with nothing saved the account has no token, so isLogined is false.
	 */
	public static Account getRestored(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_ACCOUNT, 0);
		// With nothing saved, the user id falls back to 0.
		return new Account(settings.getString(PREFS_TOKEN, null), settings.getLong(PREFS_UID, 0));
	}

	public boolean isLogined() {
		return access_token != null;
	}
}
