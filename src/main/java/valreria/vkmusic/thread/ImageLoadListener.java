/*
 * Receives the saved file path of a downloaded image, or an error message.
 */
package valreria.vkmusic.thread;

public interface ImageLoadListener {
	public void imageLoaded(String imgPath);
	public void imageLoadError(String errMessage);

}
