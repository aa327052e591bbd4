/*
 * Tests the friends tab. Its spinner switches between friends and groups, each shown sorted under
 * a leading My audios row, and a tap on a row shows that person's or group's audios. The search
 * box filters rows by text, and photos load through the shared image cache. One test runs a raw
 * socket server that sends part of a chunked response, to check that an interrupted photo download
 * leaves no file.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.Phone;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.common.Utils;
import valreria.vkmusic.view.WebImageView;

public class FriendsTest extends AppTest {
    /**
     * anna Kuz comes last, after the capitalised names, as a case-sensitive sort orders them.
     */
    private static final List<String> FRIENDS = Arrays.asList("My audios", "Igor Volkov", "Pavel Smirnov", "anna Kuz");

    /**
     * The tab is opened first so the spinner exists; position 0 shows friends and 1 shows groups.
     */
    private ListView openFriends(VKMuz main, int mode, List<String> expected) {
        click(main, R.id.tool_bar_friends);
        ((Spinner) main.findViewById(R.id.friendsspinner)).setSelection(mode);
        return waitForRows(main, android.R.id.list, expected);
    }

    private static Bitmap shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A photo fading in is a TransitionDrawable, and layer 1 is the image it ends on.
        if (drawable instanceof TransitionDrawable)
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    @Test
    public void friendsAreSortedShowPhotosAndATapShowsTheFriendsAudios() throws Exception {
        VKMuz main = openMain();
        ListView list = openFriends(main, 0, FRIENDS);

        // The list must use the shared scroll listener from Utils.
        assertSame(Utils.gridScrollListener, shadowOf(list).getOnScrollListener());
        // Row 2 is Pavel Smirnov, user 2.
        WebImageView photo = (WebImageView) row(list, 2).findViewById(R.id.friend_morda);
        String file = Extension.getImagePath(server.url() + "/photo/u2.png");
        // Passes once the bitmap cached under the photo's file path is the very one the view
        // shows.
        Phone.idleUntil(() -> Utils.imageCache.getBitmapFromMemCache(file) != null
                && shown(photo) == Utils.imageCache.getBitmapFromMemCache(file));

        // Tapping Pavel shows user 2's only track.
        tap(list, 2);
        waitForRows(main, R.id.results_list, Arrays.asList("Nirvana|Come as You Are|3:39|▶"));
    }

    @Test
    public void aPhotoWhoseDownloadBreaksOffLeavesNoFile() throws Exception {
        VKMuz main = openMain();
        CountDownLatch breakOff = new CountDownLatch(1);
        // Port 0 picks a free port, bound to loopback only.
        try (ServerSocket photos = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true)
                    try (Socket connection = photos.accept()) {
                        // A chunked response with one 10-byte chunk (size a in hex) and no final
                        // chunk; the socket is then held open until breakOff.
                        connection.getOutputStream().write(
                                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
                        breakOff.await();
                    } catch (Exception e) {
                        // accept throws once the server socket closes at the end of the try block,
                        // which ends the thread.
                        return;
                    }
            }).start();
            String url = "http://" + photos.getInetAddress().getHostAddress() + ":" + photos.getLocalPort() + "/photo/u9.png";
            File file = new File(Extension.getImagePath(url));
            // The image is written to a .part file first, so the final name should appear only
            // after a full download.
            File part = new File(file.getPath() + ".part");
            new WebImageView(main).setImageURL(url, null);
            Phone.idleUntil(part::exists);
            assertFalse(file.exists());
            breakOff.countDown();
            // Once the connection breaks, the part file must be removed and the final file never
            // created.
            Phone.idleUntil(() -> !part.exists());
            assertFalse(file.exists());
        }
    }

    @Test
    public void theSpinnerSwitchesToSortedGroupsAndATapShowsTheGroupsAudios() throws Exception {
        VKMuz main = openMain();
        openFriends(main, 0, FRIENDS);
        // Groups are sorted by name, so Jazz Evenings comes before Rock Club.
        ListView list = openFriends(main, 1, Arrays.asList("My audios", "Jazz Evenings", "Rock Club"));

        // Row 2 is Rock Club, group 10, whose track is owned by -10.
        tap(list, 2);
        waitForRows(main, R.id.results_list, Arrays.asList("Deep Purple|Smoke on the Water|5:40|▶"));
    }

    @Test
    public void theSearchBoxFiltersIgnoringCaseAndAnEmptyTextShowsAll() throws Exception {
        VKMuz main = openMain();
        ListView list = openFriends(main, 0, FRIENDS);
        click(main, R.id.top_bar_friends_search);
        EditText text = (EditText) ((ViewGroup) main.findViewById(R.id.friend_search_view)).getChildAt(0);
        // The search box's grandparent is the container the search button makes visible.
        assertEquals(View.VISIBLE, ((View) text.getParent().getParent()).getVisibility());

        text.setText("ANN");
        // ANN matches anna Kuz ignoring case; My audios stays as the first row.
        assertEquals(Arrays.asList("My audios", "anna Kuz"), rows(list));
        text.setText("");
        assertEquals(FRIENDS, rows(list));
    }

    @Test
    public void eachModeKeepsItsListUntilRefresh() throws Exception {
        VKMuz main = openMain();
        openFriends(main, 0, FRIENDS);
        // User 1's friends are cut to just user 2; the list must not change until refresh.
        serve(data().replace("'1': [2, 3, 4]", "'1': [2]"));

        // Leaving the tab and coming back shows the kept list, not a fresh fetch.
        click(main, R.id.tool_bar_cached_list);
        openFriends(main, 0, FRIENDS);
        click(main, R.id.top_bar_friends_refresh);
        waitForRows(main, android.R.id.list, Arrays.asList("My audios", "Pavel Smirnov"));
    }
}
