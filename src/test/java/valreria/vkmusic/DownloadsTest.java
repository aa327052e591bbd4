/*
 * Tests the download queue end to end. Tracks are ticked and loaded from the results list, the
 * download thread fetches them from the server, and the test checks the file in the audio folder,
 * the database record and the queue list's rows. Some tests hold the download thread with a latch
 * so the queue can be inspected or changed before anything runs. Others wait for it by queuing a
 * task behind the downloads. Queue rows end in ✕, the remove mark.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.perm.kate.api.Audio;

import standin.Phone;
import standin.StandInServer;
import valreria.vkmusic.DB.AudioDBControl;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.downloading.DownloadInformer;
import valreria.vkmusic.downloading.DownloadQueue;
import valreria.vkmusic.downloading.Downloader;

public class DownloadsTest extends AppTest {
    private static final String QUEEN = "Queen|Bohemian Rhapsody|5:54|✕";
    private static final String KINO = "Kino|Gruppa krovi|1:01|✕";

    /**
     * Ticks every row and loads, which opens the downloads tab; returns its queue list.
     */
    private static ListView queueAll(VKMuz main) {
        click(main, R.id.top_bar_audios_check_all);
        click(main, R.id.top_bar_audios_load);
        return list(main, R.id.download_queue_list);
    }

    /**
     * Ticks the row's checkbox directly; position 1 is Queen's track 102, and position 2 is Kino's
     * 103.
     */
    private static ListView queueOne(VKMuz main, int position) {
        ((CheckBox) row(list(main, R.id.results_list), position).findViewById(R.id.check)).performClick();
        click(main, R.id.top_bar_audios_load);
        return list(main, R.id.download_queue_list);
    }

    @Test
    public void aQueuedTrackIsDownloadedIntoTheAudioFolderAndRecorded() throws Exception {
        VKMuz main = openMain();
        ListView queue = queueOne(main, 2);

        // The download is named by title plus .mp3 inside the audio folder.
        File file = new File(Extension.getAudioFolderPath(), "Gruppa krovi.mp3");
        // The queue empties when the download ends, but the file must also exist, so an ended but
        // failed download does not pass.
        Phone.idleUntil(() -> queue.getAdapter().getCount() == 0 && file.exists());
        // The server derives a track's bytes from its JSON, so the expected content is rebuilt
        // from the same fields.
        assertArrayEquals(StandInServer.audioBytes(new JSONObject(
                "{id: 103, artist: 'Kino', title: 'Gruppa krovi', duration: 61}")), Files.readAllBytes(file.toPath()));
        Cursor row = app.getAudioManager().getAudioDBControl().getByUid(103);
        assertTrue(row.moveToFirst());
        // Both sides go through File.getPath, so formatting differences in the stored path do not
        // matter.
        assertEquals(file.getPath(), new File(AudioDBControl.getPath(row)).getPath());
    }

    @Test
    public void aFailedDownloadIsNotRecorded() throws Exception {
        VKMuz main = openMain();
        // Track 103 is dropped from the served data after the list loaded, so its row still shows
        // but the server has no file for it.
        serve(data().replace("{id: 103, owner: 1, artist: 'Kino', title: 'Gruppa krovi', duration: 61},", ""));
        ListView queue = queueOne(main, 2);

        Phone.idleUntil(() -> queue.getAdapter().getCount() == 0);
        // The queue can empty before the thread finishes its work, so the test waits for a task
        // queued behind it before checking.
        waitForTheDownloadThread();
        assertEquals(0, app.getAudioManager().getAudioDBControl().getByUid(103).getCount());
        assertFalse(new File(Extension.getAudioPath("Gruppa krovi")).exists());
    }

    private static void waitForTheDownloadThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Runs after everything already on the download thread, so reaching it means earlier
        // downloads have finished.
        Downloader.getInstance().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void removingARunningDownloadDeletesItsPartialFile() throws Exception {
        VKMuz main = openMain();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch removed = new CountDownLatch(1);
        // An informer whose first progress callback blocks the download thread, pausing the
        // download mid-file until the test has removed it.
        DownloadInformer holdAtFirstProgress = new DownloadInformer() {
            public void updateUIInfo(Audio audio, int progress) {
                started.countDown();
                try {
                    removed.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }

            public void downloadAdd(Audio audio) {
            }

            public void downloadEnd(Audio audio) {
            }

            public void cancelledAll() {
            }
        };
        DownloadQueue.getInstance().addUIInformer(holdAtFirstProgress);
        try {
            queueOne(main, 1);
            // By the first progress callback, the partial file must already exist.
            assertTrue(started.await(10, TimeUnit.SECONDS));
            File file = new File(Extension.getAudioPath("Bohemian Rhapsody"));
            assertTrue(file.exists());

            // Remove is clicked while the thread is blocked, then the thread is released so the
            // download meets the removal.
            row(list(main, R.id.download_queue_list), 0).findViewById(R.id.remove_load_item).performClick();
            removed.countDown();
            waitForTheDownloadThread();
            assertFalse(file.exists());
            assertEquals(0, app.getAudioManager().getAudioDBControl().getByUid(102).getCount());
        } finally {
            // Released again in finally, so a failing assertion cannot leave the download thread
            // blocked for later tests.
            removed.countDown();
            DownloadQueue.getInstance().removeUIInformer(holdAtFirstProgress);
        }
    }

    @Test
    public void removeCancelsOneDownload() throws Exception {
        VKMuz main = openMain();
        CountDownLatch hold = holdDownloads();
        // Held first, so all three tracks stay in the queue.
        ListView queue = queueAll(main);
        assertEquals(Arrays.asList("The Beatles|Yesterday|2:05|✕", QUEEN, KINO), rows(queue));

        row(queue, 0).findViewById(R.id.remove_load_item).performClick();
        idle();

        assertEquals(Arrays.asList(QUEEN, KINO), rows(queue));
        // The queue's own size drops too, not only the list.
        assertEquals(2, DownloadQueue.getInstance().getQueueSize());
        hold.countDown();
        Phone.idleUntil(() -> queue.getAdapter().getCount() == 0);
        // After the rest run, the removed track 101 has neither a file nor a record.
        assertFalse(new File(Extension.getAudioPath("Yesterday")).exists());
        assertEquals(0, app.getAudioManager().getAudioDBControl().getByUid(101).getCount());
    }

    @Test
    public void deleteAsksBeforeCancellingAllAndAsksNothingWhenTheQueueIsEmpty() throws Exception {
        VKMuz main = openMain();
        click(main, R.id.tool_bar_load_list);
        // Reset so a dialog from earlier cannot satisfy the null check.
        ShadowAlertDialog.reset();
        click(main, R.id.top_bar_loading_delete_menu);
        // With an empty queue, delete shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(main, R.id.tool_bar_search);
        CountDownLatch hold = holdDownloads();
        ListView queue = queueAll(main);
        click(main, R.id.top_bar_loading_delete_menu);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is cancelled until the positive button is pressed.
        assertEquals(3, queue.getAdapter().getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Collections.emptyList(), rows(queue));
        assertEquals(0, DownloadQueue.getInstance().getQueueSize());
        // Releases the held thread; the cancelled queue leaves it nothing to download.
        hold.countDown();
    }
}
