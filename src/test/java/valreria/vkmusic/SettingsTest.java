/*
 * Covers the folder picker and the audio-folder setting it feeds. pick() plays both screens by
 * hand: Robolectric starts neither activity from the other, so the picker's result code and intent
 * are carried back through receiveResult. newFolder drives the create-folder dialog. The second
 * test checks that a download lands in the folder the OK button saved.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import standin.Phone;
import valreria.vkmusic.activities.FolderPickerActivity;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.common.Extension;

public class SettingsTest extends AppTest {

    /** Opens the picker from the settings, as the button does, and answers the settings with its result. */
    private File pick(File start, int button) {
        PreferenceActivity preferences = start(Robolectric.buildActivity(PreferenceActivity.class)).get();
        click(preferences, R.id.pref_get_muz_path);
        Intent intent = shadowOf(preferences).getNextStartedActivity();
        // The settings must open the picker at the current audio folder. The same Intent object is
        // then reused with its path changed and passed to receiveResult, which matches it to the
        // request the settings made.
        assertEquals(Extension.getAudioFolderPath(), intent.getStringExtra(FolderPickerActivity.EXTRA_FILE_PATH));

        intent.putExtra(FolderPickerActivity.EXTRA_FILE_PATH, start.getPath());
        FolderPickerActivity picker = start(Robolectric.buildActivity(FolderPickerActivity.class, intent)).get();
        click(picker, button);
        ShadowActivity shadow = shadowOf(picker);
        shadowOf(preferences).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        // Reads the saved folder after the answer; after cancel it is still the earlier one.
        return new File(Extension.getAudioFolderPath());
    }

    private static void newFolder(FolderPickerActivity picker, String name) {
        ShadowAlertDialog.reset();
        click(picker, R.id.folder_create_dir);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView().findViewById(R.id.folder_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void thePickerListsFoldersOnlyAndCreatesNamedOnes() throws Exception {
        File root = new File(app.getCacheDir(), "music");
        // mkdirs and createNewFile return true only when they create something, so this also
        // proves the folder started without these entries.
        assertTrue(new File(root, "b").mkdirs() && new File(root, "A").mkdirs() && new File(root, "song.mp3").createNewFile());
        Intent intent = new Intent(app, FolderPickerActivity.class).putExtra(FolderPickerActivity.EXTRA_FILE_PATH, root.getPath());
        FolderPickerActivity picker = start(Robolectric.buildActivity(FolderPickerActivity.class, intent)).get();
        ListView list = picker.getListView();
        // song.mp3 is left out; "../" comes first, then A before b.
        assertEquals(Arrays.asList("../", "A", "b"), rows(list));

        // An empty name creates nothing, so the folder still holds its three entries.
        newFolder(picker, "");
        assertEquals(3, root.list().length);
        newFolder(picker, "New");
        assertEquals(Arrays.asList("../", "A", "b", "New"), rows(list));

        // Row 1 enters A and shows its absolute path. Row 0, "../", goes back up and shows the
        // same four entries.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals(new File(root, "A").getAbsolutePath(), ((TextView) picker.findViewById(R.id.friend_search_path_text)).getText().toString());
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(Arrays.asList("../", "A", "b", "New"), rows(list));
    }

    @Test
    public void okSavesTheFolderForTheNextDownloadAndCancelKeepsIt() throws Exception {
        File chosen = new File(app.getCacheDir(), "chosen");
        assertTrue(chosen.mkdirs());
        File before = new File(Extension.getAudioFolderPath());

        assertEquals(before, pick(chosen, R.id.folder_choose_cancel));
        // Cancel keeps the earlier folder and OK stores the chosen one. Downloading all checked
        // tracks must then write Yesterday.mp3 only to the chosen folder.
        assertEquals(chosen.getAbsoluteFile(), pick(chosen, R.id.folder_choose_ok));

        VKMuz main = openMain();
        click(main, R.id.top_bar_audios_check_all);
        click(main, R.id.top_bar_audios_load);
        Phone.idleUntil(() -> new File(chosen, "Yesterday.mp3").exists());
        assertFalse(new File(before, "Yesterday.mp3").exists());
    }
}
