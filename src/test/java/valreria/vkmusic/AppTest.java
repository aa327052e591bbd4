/*
 * Base class for the app's Robolectric tests. Before each test it serves data() from a local
 * server and wires up the phone's services. After each test it tears down every activity started
 * through start() and cancels queued downloads. Helpers sign in over HTTP, open the main screen,
 * and idle the main looper until lists or the player reach an expected state. Subclasses change
 * what the server returns mid-test by calling serve() again with edited JSON.
 */
package valreria.vkmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.perm.kate.api.Auth;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.Phone;
import standin.StandInServer;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.connection.Account;
import valreria.vkmusic.connection.AppInfo;
import valreria.vkmusic.downloading.DownloadQueue;
import valreria.vkmusic.downloading.Downloader;

/** Runs each test on a fresh app, with the stand-in server serving data(), as the phone does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MuzApplication app;
    protected StandInServer server;
    protected ActivityController<VKMuz> mainScreen;
    /**
     * Every controller passed to start(), so closeActivities can destroy the ones a test left
     * running.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Signed in as user 1; friends 2, 3, 4; groups 10 and 11. */
    protected String data() {
        return "{signedIn: 1, users: [{id: 1, first_name: 'Vera', last_name: 'Orlova'},"
                + " {id: 2, first_name: 'Pavel', last_name: 'Smirnov'}, {id: 3, first_name: 'anna', last_name: 'Kuz'},"
                + " {id: 4, first_name: 'Igor', last_name: 'Volkov'}],"
                + " friends: {'1': [2, 3, 4]},"
                + " groups: [{id: 10, name: 'Rock Club', members: [1]}, {id: 11, name: 'Jazz Evenings', members: [1]}],"
                + " audios: [{id: 101, owner: 1, artist: 'The Beatles', title: 'Yesterday', duration: 125},"
                + " {id: 102, owner: 1, artist: 'Queen', title: 'Bohemian Rhapsody', duration: 354},"
                + " {id: 103, owner: 1, artist: 'Kino', title: 'Gruppa krovi', duration: 61},"
                + " {id: 201, owner: 2, artist: 'Nirvana', title: 'Come as You Are', duration: 219},"
                + " {id: 1001, owner: -10, artist: 'Deep Purple', title: 'Smoke on the Water', duration: 340}],"
                + " artists: [{name: 'Kino', mbid: 'artist-kino-1'}],"
                + " albums: [{artist: 'The Beatles', title: 'Help!', mbid: 'album-help-1', tracks: ['Yesterday']}]}";
    }

    @Before
    public void startPhone() throws Exception {
        app = (MuzApplication) RuntimeEnvironment.getApplication();
        serve(data());
        Phone.bindServices(app);
        Phone.decodeAnyAudio();
    }

    @After
    public void closeActivities() {
        // Only activities still alive are driven through pause, stop and destroy, so ones a test
        // already finished are left alone.
        for (ActivityController<?> controller : started)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        // Clears the queue so downloads from one test do not carry over into the next.
        DownloadQueue.getInstance().cancelAll();
    }

    protected void serve(String json) throws Exception {
        // The server reads its data from a file, so each call writes the JSON to a fresh temp file
        // and replaces the server field with a server for that file.
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        server = Phone.serve(file);
    }

    /** Signs in at the stand-in's page, as the login page does, and saves the account. */
    protected void signIn() throws Exception {
        // Redirects are not followed, so the Location header, which carries the token and the user
        // id, can be read directly.
        HttpURLConnection c = (HttpURLConnection) new URL(Auth.getUrl(AppInfo.API_ID, Auth.getSettings())).openConnection();
        c.setInstanceFollowRedirects(false);
        // auth[0] is used as the token and auth[1] as the numeric user id, matching the Account
        // constructor's order.
        String[] auth = Auth.parseRedirectUrl(c.getHeaderField("Location"));
        new Account(auth[0], Long.parseLong(auth[1])).save(app);
    }

    protected <T extends Activity> ActivityController<T> start(ActivityController<T> controller) {
        started.add(controller);
        // setup drives the activity through create, start and resume, so its views exist when this
        // returns.
        return controller.setup();
    }

    /** The main screen of a signed-in user, once its audio list has loaded. */
    protected VKMuz openMain() throws Exception {
        signIn();
        mainScreen = start(Robolectric.buildActivity(VKMuz.class));
        VKMuz main = mainScreen.get();
        // Waits until the results list exists, has an adapter and shows at least one row.
        Phone.idleUntil(() -> list(main, R.id.results_list) != null && list(main, R.id.results_list).getCount() > 0);
        return main;
    }

    protected static ListView list(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(id);
        // A list without an adapter counts as not loaded yet, so callers see null until it has
        // one.
        return list != null && list.getAdapter() != null ? list : null;
    }

    protected static List<String> rows(ListView list) {
        return Phone.rows(list);
    }

    /** Waits until the list shows exactly these rows. */
    protected static ListView waitForRows(Activity activity, int id, List<String> expected) {
        Phone.idleUntil(() -> list(activity, id) != null && rows(list(activity, id)).equals(expected));
        return list(activity, id);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Keeps the single download thread busy until the latch is released. */
    protected static CountDownLatch holdDownloads() {
        CountDownLatch latch = new CountDownLatch(1);
        // The task blocks the download thread on the latch, so downloads queued afterwards stay in
        // the queue until the test calls countDown.
        Downloader.getInstance().execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return latch;
    }

    /** Waits until the phone's player plays the given source. */
    protected static void waitPlaying(String source) {
        // Both the data source must match and the player must be playing, so a prepared but paused
        // player does not pass.
        Phone.idleUntil(() -> Phone.player != null && DataSource.toDataSource(source).equals(shadowOf(Phone.player).getDataSource())
                && Phone.player.isPlaying());
    }

    protected static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so it
        // works before the list has drawn.
        return list.getAdapter().getView(position, null, list);
    }

    protected static void idle() {
        // Runs everything posted to the main looper, so the effects of a click are applied before
        // the caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
