/*
 * Cursor over a list of audio items that steps forward and back, clamping at the ends.
 */
package valreria.vkmusic.media;

import java.util.List;

public class PlayListProvider
{
    protected int currentPosition;
    protected List<PlayerAudioItem> items;


    public PlayListProvider(List<PlayerAudioItem> items)
    {
        this.items = items;
        currentPosition = 0;
    }

    public PlayListProvider(List<PlayerAudioItem> items, int current)
    {
        this.items = items;
        currentPosition = current;
    }

    public int getCurrentPosition()
    {
        return currentPosition;
    }

    public boolean isFirst()
    {
        return currentPosition == 0;
    }

    public boolean isLast()
    {
        return currentPosition == items.size() - 1;
    }

    /**
     * Clamps rather than wraps: with three items at position 2, nextItem stays at 2 and returns
     * the last item again, so callers check isLast first.
     */
    public PlayerAudioItem nextItem()
    {
        currentPosition++;
        if(currentPosition >= items.size()) currentPosition = items.size() - 1;
        return items.get(currentPosition);
    }

    /**
     * Likewise stays at 0 when already first.
     */
    public PlayerAudioItem previousItem()
    {
        currentPosition--;
        if(currentPosition < 0) currentPosition = 0;
        return items.get(currentPosition);
    }
}
