/*
 * Calls Application.onCreate again after adding two rows and creating only one file. It must keep
 * only the row that has a file, empty the state folder but keep it, make sure the external app
 * folder exists, and leave LoginActivity as the launch activity.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.perm.kate.api.Audio;

import org.junit.Test;

import java.io.File;

import valreria.vkmusic.DB.AudioDBControl;
import valreria.vkmusic.common.Extension;

public class StartTest extends AppTest {

    private static Audio audio(long aid, String title) {
        Audio audio = new Audio();
        audio.aid = aid;
        audio.artist = "Artist";
        audio.title = title;
        audio.duration = 125;
        return audio;
    }

    @Test
    public void startDropsRowsWhoseFilesAreGoneAndEmptiesTheStateFolder() throws Exception {
        AudioDBControl db = app.getAudioManager().getAudioDBControl();
        db.addAudio(audio(1, "Kept"));
        db.addAudio(audio(2, "Gone"));
        // Only Kept gets a file at its audio path, so Gone's row is the one expected to be
        // dropped.
        assertTrue(new File(Extension.getAudioPath("Kept")).createNewFile());
        File state = new File(Extension.getAppStateDirPath(app), "0");
        assertTrue(state.createNewFile());

        app.onCreate();

        Cursor rows = app.getAudioManager().getAudioDBControl().getAll();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("Kept", AudioDBControl.getTitle(rows));
        assertFalse(state.exists());
        assertTrue(new File(Extension.getAppStateDirPath(app)).isDirectory());
        assertTrue(new File(Extension.getExternalAppDirPath()).isDirectory());
        assertEquals(LoginActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }
}
