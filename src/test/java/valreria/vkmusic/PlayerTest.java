/*
 * Drives playback, covers, downloads and the notification through the real VKMuz activity against
 * the inherited server. play() clicks a row's play button and waits for that row's mp3 URL to
 * play. Phone.player is the last MediaPlayer the app created, and Phone.idleUntil runs the main
 * looper until background work reaches the screen. One test swaps the served data mid-run.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Phone;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.lastfm.LastfmAPI;
import valreria.vkmusic.lastfm.cover.CoverManager;
import valreria.vkmusic.media.PlayerAudioItemCached;
import valreria.vkmusic.media.PlayerDelegate;
import valreria.vkmusic.view.SlidingView;

public class PlayerTest extends AppTest {

    private void play(VKMuz main, int position) {
        row(list(main, R.id.results_list), position).findViewById(R.id.play_button).performClick();
        // Row position p maps to file 101 + p: row 0 plays /audio/101.mp3 and row 2 plays
        // /audio/103.mp3.
        waitPlaying(server.url() + "/audio/" + (101 + position) + ".mp3");
    }

    private static String text(VKMuz main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseTogglesAndShowsTheTrack() throws Exception {
        VKMuz main = openMain();
        play(main, 0);
        Button button = (Button) main.findViewById(R.id.player_play_button);
        // Time, title and pause icon are filled in asynchronously, so all three are polled
        // together. 3:00 equals the 180000 ms that Phone.decodeAnyAudio gives every source.
        Phone.idleUntil(() -> text(main, R.id.player_time_to).equals("3:00") && text(main, R.id.play_audio_title).equals("Yesterday")
                && shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.control_pause);

        click(main, R.id.player_play_button);
        assertFalse(Phone.player.isPlaying());
        assertEquals(R.drawable.control_play, shadowOf(button.getBackground()).getCreatedFromResId());
        click(main, R.id.player_play_button);
        assertTrue(Phone.player.isPlaying());
    }

    @Test
    public void completionPlaysTheNextTrackAndPreviousAtTheFirstStays() throws Exception {
        VKMuz main = openMain();
        play(main, 0);
        MediaPlayer first = Phone.player;
        // At the first track, previous must keep the very same MediaPlayer. assertSame fails if
        // the app replaced it, even with the same track.
        click(main, R.id.player_previous_button);
        idle();
        assertSame(first, Phone.player);

        // Fires the completion callback by hand. The app must then play 102.mp3, the next row, and
        // release the old player, which puts it in the END state.
        shadowOf(first).invokeCompletionListener();
        waitPlaying(server.url() + "/audio/102.mp3");
        Phone.idleUntil(() -> shadowOf(first).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void aCoverFoundNeitherByTrackNorByArtistIsReportedAsAnError() throws Exception {
        // Only onCoverLoadError counts the latch down. If a cover loads instead, await times out
        // after ten seconds and returns false.
        CountDownLatch reported = new CountDownLatch(1);
        CoverManager.getInstance().loadCover(new PlayerAudioItemCached("Queen", "Bohemian Rhapsody", "q.mp3"),
                new LastfmAPI.CoverLoadListener() {
                    public void onCoverLoaded(String path, int id) {
                    }

                    public void onCoverLoadError(String errMessage) {
                        reported.countDown();
                    }
                }, 1);
        assertTrue(reported.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void thePanelDrawsWithoutChangingItsParentsCanvas() throws Exception {
        VKMuz main = openMain();
        SlidingView panel = (SlidingView) main.findViewById(R.id.slideView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888));
        canvas.save();
        panel.draw(canvas);
        // The bitmap's canvas starts at save count 1, and the save above makes it 2. The count is
        // still 2 and the matrix is identity after draw only if the panel undid every save and
        // transform it made.
        assertEquals(2, canvas.getSaveCount());
        assertTrue(canvas.getMatrix().isIdentity());
    }

    /** The cover the player shows, or null before the first one is set. */
    private static Bitmap cover(VKMuz main) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) main.findViewById(R.id.play_audio_cover)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Waits for a cover of the given height other than the one shown before. */
    private static Bitmap waitForNewCover(VKMuz main, Bitmap before, int height) {
        Phone.idleUntil(() -> cover(main) != null && cover(main) != before && cover(main).getHeight() == height);
        return cover(main);
    }

    @Test
    public void theCoverComesByTrackElseByArtistAndIsKeptInTheCoversDatabase() throws Exception {
        VKMuz main = openMain();
        play(main, 0);
        Bitmap beatles = waitForNewCover(main, null, 400);
        play(main, 2);
        Bitmap kino = waitForNewCover(main, beatles, 400);
        // Two distinct covers were shown, so the covers database must hold exactly two rows.
        Phone.idleUntil(() -> app.getAudioManager().getCoverDBControl().getAll().getCount() == 2);

        // Replaces everything from ", artists:" to the line end with a closing brace, so from here
        // on the served data has no artist part. Replaying row 0 must still bring a 400-high
        // cover.
        serve(data().replaceAll(", artists: .*", "}"));
        play(main, 1);
        Bitmap none = waitForNewCover(main, kino, 320);
        play(main, 0);
        waitForNewCover(main, none, 400);
    }

    @Test
    public void theDownloadButtonQueuesTheTrackIntoTheOpenDownloadsTab() throws Exception {
        VKMuz main = openMain();
        play(main, 1);
        Button load = (Button) main.findViewById(R.id.player_load);
        assertEquals("Download", load.getText().toString());
        // The latch is counted down only after the Downloading label and the queued row are
        // checked. The test then waits for Downloaded and an empty queue.
        CountDownLatch hold = holdDownloads();
        click(main, R.id.tool_bar_load_list);

        load.performClick();
        idle();

        assertEquals("Downloading", load.getText().toString());
        ListView queue = list(main, R.id.download_queue_list);
        assertEquals(Arrays.asList("Queen|Bohemian Rhapsody|5:54|✕"), rows(queue));
        hold.countDown();
        Phone.idleUntil(() -> load.getText().toString().equals("Downloaded") && queue.getAdapter().getCount() == 0);
    }

    @Test
    public void aDownloadRemovedFromTheQueueOffersTheButtonAgain() throws Exception {
        VKMuz main = openMain();
        play(main, 1);
        Button load = (Button) main.findViewById(R.id.player_load);
        CountDownLatch hold = holdDownloads();
        click(main, R.id.tool_bar_load_list);
        load.performClick();
        idle();

        // Removing the queued item must put the button back to Download. A second click queues it
        // again while the latch still holds the download.
        row(list(main, R.id.download_queue_list), 0).findViewById(R.id.remove_load_item).performClick();
        idle();
        assertEquals("Download", load.getText().toString());
        load.performClick();
        idle();
        assertEquals("Downloading", load.getText().toString());
        hold.countDown();
        Phone.idleUntil(() -> load.getText().toString().equals("Downloaded"));
    }

    @Test
    public void stoppingTheScreenWhilePlayingPostsANotificationThatReopensThePlayer() throws Exception {
        signIn();
        ActivityController<VKMuz> controller = start(Robolectric.buildActivity(VKMuz.class));
        Phone.idleUntil(() -> list(controller.get(), R.id.results_list) != null);
        play(controller.get(), 0);

        // Stopping the activity while a track plays must post the notification, titled with row
        // 0's artist. The last saved intent of its content PendingIntent builds a new VKMuz, which
        // must open with the player panel showing.
        controller.pause().stop();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(PlayerDelegate.NOTIFICATION_ID);
        assertEquals("The Beatles", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        VKMuz reopened = start(Robolectric.buildActivity(VKMuz.class, intents[intents.length - 1])).get();
        assertTrue(((SlidingView) reopened.findViewById(R.id.slideView)).isShowed());
    }
}
