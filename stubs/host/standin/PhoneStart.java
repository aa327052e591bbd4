/*
 * The start example: starts the program the way a phone would, with Robolectric as the host and
 * the stand-in server as VK and last.fm, signs in, opens the audio list, prints what the screen
 * shows and writes target/screenshot.png. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import valreria.vkmusic.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.serve(new File("stubs/data.json"));
        Phone.bindServices(app);
        Phone.decodeAnyAudio();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        Phone.signIn(login);

        // Robolectric only records the activity the login screen starts, unlike Android, which
        // launches it, so the main screen is built here from that recorded intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        ListView list = (ListView) main.findViewById(R.id.results_list);
        Phone.idleUntil(() -> list.getAdapter() != null);

        System.out.println("Screen: " + main.getClass().getSimpleName() + ", tab: "
                + Phone.texts(main.findViewById(R.id.topBar)));
        for (String row : Phone.rows(list))
            System.out.println("  " + row);

        View root = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
