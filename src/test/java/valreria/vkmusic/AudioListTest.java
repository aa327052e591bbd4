/*
 * Drives the audio tab of the main screen through clicks and the server's data, then checks the
 * rendered rows, the download queue and the player. Rows are compared as the pipe-joined strings
 * Phone.rows returns; for example, a duration of 125 seconds shows as 2:05. Some tests swap the
 * served data with serve() before acting, to prove the list was fetched again.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.perm.kate.api.Audio;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.Phone;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.downloading.DownloadQueue;
import valreria.vkmusic.fragments.AudioLoadingFragment;
import valreria.vkmusic.view.SlidingView;

public class AudioListTest extends AppTest {

    @Test
    public void theUsersOwnAudiosShow() throws Exception {
        VKMuz main = openMain();
        // Durations: 125 s is 2:05, 354 s is 5:54, and 61 s is 1:01.
        assertEquals(Arrays.asList("The Beatles|Yesterday|2:05|▶", "Queen|Bohemian Rhapsody|5:54|▶", "Kino|Gruppa krovi|1:01|▶"),
                rows(list(main, R.id.results_list)));
    }

    @Test
    public void refreshOnAReopenedAudioTabReloadsTheUsersOwnList() throws Exception {
        VKMuz main = openMain();
        // Leaving for friends and coming back via search makes the refresh act on a tab reopened
        // from the toolbar, not the first one.
        click(main, R.id.tool_bar_friends);
        click(main, R.id.tool_bar_search);
        // Adds track 104 at the start of the user's audios; 400 seconds shows as 6:40, and it must
        // come first in the refreshed list.
        serve(data().replace("audios: [", "audios: [{id: 104, owner: 1, artist: 'Kino', title: 'Kukushka', duration: 400},"));

        click(main, R.id.top_bar_audios_refresh);

        waitForRows(main, R.id.results_list, Arrays.asList("Kino|Kukushka|6:40|▶", "The Beatles|Yesterday|2:05|▶",
                "Queen|Bohemian Rhapsody|5:54|▶", "Kino|Gruppa krovi|1:01|▶"));
    }

    /**
     * Matches for the/THE: The Beatles by artist and Smoke on the Water by title. The latter is a
     * group's track, so search is not limited to the user's own audios.
     */
    private static final List<String> FOUND = Arrays.asList("The Beatles|Yesterday|2:05|▶", "Deep Purple|Smoke on the Water|5:40|▶");

    private static void search(VKMuz main, String text) {
        click(main, R.id.top_bar_audios_search);
        ((EditText) main.findViewById(R.id.search_bar_text)).setText(text);
        click(main, R.id.search_bar_confirm);
    }

    @Test
    public void aSearchShowsItsMatchesIgnoringCase() throws Exception {
        VKMuz main = openMain();
        search(main, "THE");
        waitForRows(main, R.id.results_list, FOUND);
    }

    @Test
    public void aRestoredAudioTabShowsTheLastListNotTheFriendsItWasOpenedWith() throws Exception {
        VKMuz main = openMain();
        Bundle friend = new Bundle();
        friend.putLong("uid", 2);
        click(main, R.id.tool_bar_friends);
        // Passes uid 2 in a Bundle to the fragment mediator, which must show that friend's single
        // track.
        app.getFragmentMediator().friendClick(friend);
        waitForRows(main, R.id.results_list, Arrays.asList("Nirvana|Come as You Are|3:39|▶"));
        search(main, "the");
        waitForRows(main, R.id.results_list, FOUND);

        // After recreate, the tab must show the search results, not friend 2's list it was opened
        // with.
        mainScreen.recreate();

        waitForRows(mainScreen.get(), R.id.results_list, FOUND);
    }

    @Test
    public void loadQueuesTheTickedTracksNotYetDownloadedAndOpensTheDownloads() throws Exception {
        Audio downloaded = new Audio();
        downloaded.aid = 101;
        downloaded.artist = "The Beatles";
        downloaded.title = "Yesterday";
        // Recording 101 in the database before the list loads marks its row with the Downloaded
        // prefix.
        app.getAudioManager().getAudioDBControl().addAudio(downloaded);
        VKMuz main = openMain();
        ListView list = list(main, R.id.results_list);
        assertEquals("Downloaded|The Beatles|Yesterday|2:05|▶", rows(list).get(0));

        // Load with nothing ticked queues nothing and stays on the same list object.
        click(main, R.id.top_bar_audios_load);
        assertEquals(0, DownloadQueue.getInstance().getQueueSize());
        assertSame(list, list(main, R.id.results_list));

        // Holding the download thread keeps the queued tracks in the queue so they can be read
        // back.
        CountDownLatch hold = holdDownloads();
        // Check all ticks all three rows, but 101 is already downloaded, so only 102 and 103 are
        // queued, in list order.
        click(main, R.id.top_bar_audios_check_all);
        click(main, R.id.top_bar_audios_load);
        List<Audio> queued = DownloadQueue.getInstance().getClonedList();
        assertEquals(Arrays.asList(102L, 103L), Arrays.asList(queued.get(0).aid, queued.get(1).aid));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AudioLoadingFragment);
        assertEquals(Arrays.asList("Queen|Bohemian Rhapsody|5:54|✕", "Kino|Gruppa krovi|1:01|✕"),
                rows(list(main, R.id.download_queue_list)));
        hold.countDown();
    }

    @Test
    public void playStartsThePlayerWithTheListAsItsPlaylist() throws Exception {
        VKMuz main = openMain();
        ListView list = list(main, R.id.results_list);
        // Row 1 is Queen's track 102.
        row(list, 1).findViewById(R.id.play_button).performClick();

        assertTrue(((SlidingView) main.findViewById(R.id.slideView)).isShowed());
        waitPlaying(server.url() + "/audio/102.mp3");
        Phone.idleUntil(() -> "Bohemian Rhapsody".equals(((TextView) main.findViewById(R.id.play_audio_title)).getText().toString()));
        assertEquals("Queen", ((TextView) main.findViewById(R.id.play_audio_singer)).getText().toString());

        // Next moves to the following row, track 103, which shows the list is the playlist.
        click(main, R.id.player_next_button);
        waitPlaying(server.url() + "/audio/103.mp3");
    }
}
