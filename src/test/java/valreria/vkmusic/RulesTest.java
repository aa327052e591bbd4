/*
 * Each test drives one piece directly, with no activity open. The two database controls come from
 * the app's audio manager; Cover's parsers get JSON literals; the request threads run against a
 * collecting callback; PlayListProvider and Extension.filterFileName get plain values.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.perm.kate.api.Audio;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import standin.Phone;

import valreria.vkmusic.DB.AudioDBControl;
import valreria.vkmusic.DB.CoverDBControl;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.lastfm.cover.Cover;
import valreria.vkmusic.media.PlayListProvider;
import valreria.vkmusic.media.PlayerAudioItem;
import valreria.vkmusic.media.PlayerAudioItemCached;
import valreria.vkmusic.net.AbstractRequestThread;
import valreria.vkmusic.net.RequestCallback;

/** The rules the app rests on: its databases, cover parsing, request timeouts, the playlist and file names. */
public class RulesTest extends AppTest {

    @Test
    public void theAudioDatabaseKeepsOneRowPerTrackAndTitlesWithQuotes() {
        AudioDBControl db = app.getAudioManager().getAudioDBControl();
        Audio audio = new Audio();
        audio.aid = 7;
        // The apostrophes in artist and title must reach the database and come back intact. Adding
        // the same aid twice must still leave one row.
        audio.artist = "Guns N' Roses";
        audio.title = "Don't Cry";
        audio.duration = 600;
        db.addAudio(audio);
        db.addAudio(audio);

        Cursor rows = db.getAll();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("Don't Cry", AudioDBControl.getTitle(rows));
        assertEquals("Guns N' Roses", AudioDBControl.getArtist(rows));
        // A duration of 600 seconds reads back as "10:00".
        assertEquals("10:00", AudioDBControl.getDuration(rows));
        db.removeByID(7L);
        assertEquals(0, db.getAll().getCount());
    }

    @Test
    public void theCoversDatabaseKeepsOneRowPerAlbum() throws Exception {
        CoverDBControl db = app.getAudioManager().getCoverDBControl();
        Cover cover = Cover.parse(new JSONObject("{album: {artist: \"Guns N' Roses\", name: 'Use Your Illusion', mbid: 'm-1', image: []}}"));
        db.addAudio(cover);
        db.addAudio(cover);

        // The same cover added twice gives one row. Its path is the covers folder plus the mbid
        // plus ".png", so m-1 gives m-1.png.
        assertEquals(1, db.getAll().getCount());
        Cursor row = db.getBymArtist("Guns N' Roses");
        assertTrue(row.moveToFirst());
        assertEquals(Extension.getCoversFolderPath() + "m-1.png", CoverDBControl.getPath(row));
    }

    @Test
    public void coverParsingGivesNullForAMissingAlbumAndNamesAnAlbumWithoutMbid() throws Exception {
        assertNull(Cover.parseByTrack(new JSONObject("{error: 6, message: 'Track not found'}")));
        assertNull(Cover.parseByArtist(new JSONObject("{error: 6, message: 'not found'}")));
        Cover cover = Cover.parseByTrack(new JSONObject("{track: {album: {artist: 'A', title: 'B', mbid: '',"
                + " image: [{size: 'large', '#text': 'l.png'}, {size: 'mega', '#text': 'm.png'}]}}}"));
        // With an empty mbid, the cover is named by the sum of the two hashCodes written as a
        // decimal string. Here that is 65 + 66, so "131".
        assertEquals(String.valueOf("A".hashCode() + "B".hashCode()), cover.getmbid());
        // Images are chosen by their size label, not by position in the array.
        assertEquals("m.png", cover.getImgMega());
        assertEquals("l.png", cover.getImgLarge());
    }

    @Test
    public void aRequestStillRunningAtItsTimeoutIsReportedAndAFinishedOneIsNot() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        RequestCallback callback = new RequestCallback() {
            public void onRequestSucces() {
            }

            public void onRequestError(String error) {
                errors.add(error);
            }
        };
        // The first thread returns at once, inside its 200 ms limit. The second blocks on this
        // latch past its 50 ms limit, so exactly one "Time out" is expected. The 400 ms sleep lets
        // the first limit pass as well, which shows a finished request reports nothing.
        CountDownLatch hung = new CountDownLatch(1);
        new AbstractRequestThread(callback, 200) {
            public void run() {
            }
        }.start();
        new AbstractRequestThread(callback, 50) {
            public void run() {
                try {
                    hung.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }.start();
        Phone.idleUntil(() -> !errors.isEmpty());
        hung.countDown();
        Thread.sleep(400);
        assertEquals(Arrays.asList("Time out"), errors);
    }

    @Test
    public void thePlaylistStaysAtItsEnds() {
        List<PlayerAudioItem> items = new ArrayList<>();
        for (String title : Arrays.asList("a", "b"))
            items.add(new PlayerAudioItemCached("x", title, title));
        // Starting at index 1 of two items puts the playlist on its last item. nextItem there
        // still gives b, and previousItem at the first still gives a, so the ends hold instead of
        // wrapping.
        PlayListProvider playlist = new PlayListProvider(items, 1);

        assertTrue(playlist.isLast());
        assertEquals("b", playlist.nextItem().getTitle());
        assertEquals("a", playlist.previousItem().getTitle());
        assertTrue(playlist.isFirst());
        assertEquals("a", playlist.previousItem().getTitle());
    }

    @Test
    public void fileNamesKeepEveryAllowedCharacterUpToFifty() {
        assertEquals("Hello", Extension.filterFileName("Hello"));
        // '/' and '-' become '_' while spaces and Cyrillic letters stay. The 61-character name is
        // cut to its first 50 characters.
        assertEquals("AC_DC _ Привет", Extension.filterFileName("AC/DC - Привет"));
        String longName = "0123456789012345678901234567890123456789012345678901234567890";
        assertEquals(longName.substring(0, 50), Extension.filterFileName(longName));
    }
}
