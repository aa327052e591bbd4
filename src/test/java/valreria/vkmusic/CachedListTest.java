/*
 * Checks the cached-tracks tab built from the download database. downloaded() records a track and
 * creates its empty file. The list shows artist, title and m:ss duration, a tap plays the local
 * file with the other rows as playlist, and leaving the tab closes the list's cursor.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.perm.kate.api.Audio;

import org.junit.Test;

import java.io.File;

import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.view.SlidingView;

public class CachedListTest extends AppTest {

    private void downloaded(long aid, String artist, String title, long duration) throws Exception {
        Audio audio = new Audio();
        audio.aid = aid;
        audio.artist = artist;
        audio.title = title;
        audio.duration = duration;
        app.getAudioManager().getAudioDBControl().addAudio(audio);
        // createNewFile returns false if the file already exists, so a leftover file fails the
        // setup at once.
        assertTrue(new File(Extension.getAudioPath(title)).createNewFile());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheDownloadedTracksAndATapPlaysTheLocalFileWithTheListAsPlaylist() throws Exception {
        downloaded(5, "Adele", "Hello", 295);
        downloaded(6, "Muse", "Uprising", 305);
        VKMuz main = openMain();
        click(main, R.id.tool_bar_cached_list);
        ListView list = list(main, android.R.id.list);

        View row = row(list, 0);
        assertEquals("Adele", text(row, R.id.cached_item_artist));
        assertEquals("Hello", text(row, R.id.cached_item_title));
        // 295 seconds is 4 minutes 55 seconds.
        assertEquals("4:55", text(row, R.id.cached_item_duration));

        list.performItemClick(row, 0, 0);
        waitPlaying(Extension.getAudioPath("Hello"));
        assertTrue(((SlidingView) main.findViewById(R.id.slideView)).isShowed());
        click(main, R.id.player_next_button);
        waitPlaying(Extension.getAudioPath("Uprising"));

        // The cursor is kept before switching tabs, so the check shows that leaving the tab closes
        // it.
        Cursor rows = ((CursorAdapter) list.getAdapter()).getCursor();
        click(main, R.id.tool_bar_friends);
        assertTrue(rows.isClosed());
    }
}
