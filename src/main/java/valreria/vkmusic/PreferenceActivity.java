/*
 * Lets the user choose the folder that downloads are saved to. A tap on the path button opens
 * FolderPickerActivity, starting from the folder in use now. The folder the picker returns is
 * stored through Extension.saveCustomAudioPath.
 */
package valreria.vkmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import valreria.vkmusic.activities.FolderPickerActivity;
import valreria.vkmusic.common.Extension;

/**
 * Settings: the folder downloads go to, chosen with FolderPickerActivity.
 */
public class PreferenceActivity extends Activity
{
	/**
	 * Request code checked in onActivityResult, so only replies to the folder picker launch are
	 * saved as the audio path.
	 */
	private static final int PICK_AUDIO_FOLDER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		findViewById(R.id.pref_get_muz_path).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(PreferenceActivity.this, FolderPickerActivity.class);
				// The picker opens at the current folder, so the user starts from where downloads
				// go today.
				intent.putExtra(FolderPickerActivity.EXTRA_FILE_PATH, Extension.getAudioFolderPath());
				startActivityForResult(intent, PICK_AUDIO_FOLDER);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancel sets no result, so the saved folder stays as it was.
		if (requestCode == PICK_AUDIO_FOLDER && resultCode == RESULT_OK)
		{
			Extension.saveCustomAudioPath(data.getStringExtra(FolderPickerActivity.EXTRA_FILE_PATH));
		}
	}
}
