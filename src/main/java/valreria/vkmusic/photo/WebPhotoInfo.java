/*
 * Supplies the thumbnail and full-size image URLs of a web photo.
 */
package valreria.vkmusic.photo;

public interface WebPhotoInfo {
	public String getThumbNailURL();
	public String getFullSizeURL();

}
