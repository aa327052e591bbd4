/*
 * Holds the API id and the name of the app's folder on external storage.
 */
package valreria.vkmusic.connection;

public class AppInfo {
	public static String API_ID = "YOUR_API_ID";
	public static String APP_DIR = "VKMusic";
}
