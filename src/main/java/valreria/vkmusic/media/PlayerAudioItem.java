/*
 * Player entry adding cache status, download queueing and a playable source.
 */
package valreria.vkmusic.media;

public interface PlayerAudioItem extends PlayerInfoProvider
{
    public boolean isCached();
    public void addToQueue();
    public String getDataSource();
}
