/*
 * The phone's part, which Robolectric does not do by itself: it runs the stand-in server, binds the
 * app's services as Android would, lets MediaPlayer decode any source, plays the WebView's part at
 * sign-in, and runs the main looper until the app's background work has reached the screen. The
 * start example (PhoneStart) and the tests use it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import valreria.vkmusic.R;
import valreria.vkmusic.services.DownloadService;
import valreria.vkmusic.services.PlayerService;

public class Phone {
    private static StandInServer server;

    /** One server for the whole run; each call serves the given data. */
    public static StandInServer serve(File data) throws Exception {
        if (server == null)
            server = new StandInServer(0, data);
        else
            server.load(data);
        server.pointAppHere();
        return server;
    }

    /** Builds the services and registers their binders, as Android does for bindService. */
    public static void bindServices(Application app) {
        bind(app, PlayerService.class, Robolectric.setupService(PlayerService.class));
        bind(app, DownloadService.class, Robolectric.setupService(DownloadService.class));
    }

    private static void bind(Application app, Class<? extends Service> type, Service service) {
        // onBind gets null here, while Android passes it the Intent given to bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    /** The media player the app made last: the phone's decoder, which reports a track's end. */
    public static volatile MediaPlayer player;

    /** Every source decodes as a three-minute track, as the phone's decoder would. */
    public static void decodeAnyAudio() {
        // Every source reports 180000 ms, unlike Android's MediaPlayer, which reads the duration
        // from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    /** The WebView's part: loads the sign-in page, follows its redirect and reports the new page's start. */
    public static void signIn(Activity login) throws Exception {
        WebView webView = (WebView) login.findViewById(R.id.facebookview);
        ShadowWebView shadow = shadowOf(webView);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // Only onPageStarted is called, with the redirect target and a null favicon. A real
        // WebView would also load that page and go on to call onPageFinished.
        shadow.getWebViewClient().onPageStarted(webView, redirect, null);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the app did not get there in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What a list shows: each row's texts, visible views only, joined by '|'. */
    public static List<String> rows(ListView list) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            res.add(texts(list.getAdapter().getView(i, null, list)));
        return res;
    }

    /** The texts a view shows, visible views only, joined by '|'. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder res = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty())
                res.append(res.length() > 0 ? "|" : "").append(text);
        }
        return res.toString();
    }
}
