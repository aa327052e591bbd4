/*
 * Entry backed by an API Audio record; cache checks go to the application's audio manager and
 * download requests go to DownloadQueue.
 */
package valreria.vkmusic.media;

import android.database.Cursor;

import valreria.vkmusic.DB.AudioDBControl;
import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.downloading.DownloadQueue;

import com.perm.kate.api.Audio;

public class PlayerAudioItemVKAudio implements PlayerAudioItem
{
    private final Audio audio;

    public PlayerAudioItemVKAudio(Audio audio)
    {
        this.audio = audio;
    }

    public String getArtist()
    {
        return audio.artist;
    }

    public String getTitle()
    {
        return audio.title;
    }

    public boolean isCached()
    {
        return MuzApplication.getInstance().getAudioManager().isCached(audio);
    }

    public void addToQueue()
    {
        DownloadQueue.getInstance().addToQueue(audio);
    }

    /**
     * Prefers the stored file path from the database row keyed by the audio id and falls back to
     * the remote url when no row exists; the cursor is closed either way.
     */
    public String getDataSource()
    {
        String res;

        Cursor cursor = MuzApplication.getInstance().getAudioManager().getAudioDBControl().getByUid(audio.aid);
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            res = AudioDBControl.getPath(cursor);
        }
        else res = audio.url;
        cursor.close();

        return res;
    }
}
