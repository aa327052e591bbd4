/*
 * Entry for a track already stored locally: it always reports cached, ignores queue requests, and
 * plays from the source path it was built with.
 */
package valreria.vkmusic.media;

public class PlayerAudioItemCached implements PlayerAudioItem
{
    private final String source;
    private final String artist;
    private final String title;

    public PlayerAudioItemCached(String artist, String title, String source)
    {
        this.source = source;
        this.artist = artist;
        this.title = title;
    }

    public boolean isCached()
    {
        return true;
    }

    /**
     * Nothing to download.
     */
    public void addToQueue()
    {

    }

    public String getArtist()
    {
        return artist;
    }

    public String getDataSource()
    {
        return source;
    }

    public String getTitle()
    {
        return title;
    }
}
