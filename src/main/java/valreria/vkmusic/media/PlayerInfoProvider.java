/*
 * Title and artist source for the player's display and notification.
 */
package valreria.vkmusic.media;

public interface PlayerInfoProvider
{
    public String getArtist();

    public String getTitle();
}
