/*
 * Callback a request uses to report success or an error message.
 */
package valreria.vkmusic.net;

public interface RequestCallback {
	public void onRequestSucces();
	public void onRequestError(String errorMessage);

}
