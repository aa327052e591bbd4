/*
 * Opens the audio and cover databases and removes rows whose files no longer exist on disk. The
 * controls are static, so each new AudioManager replaces the ones that every other user of this
 * class sees. The cleanup in checkBase runs on each construction.
 */
package valreria.vkmusic.core;

import android.content.Context;
import android.database.Cursor;

import valreria.vkmusic.DB.AudioDBControl;
import valreria.vkmusic.DB.CoverDBControl;

import com.perm.kate.api.Audio;

import java.io.File;

public class AudioManager {

	public static AudioDBControl audioDBControl;
	public static CoverDBControl coverDBControl;
	
	public AudioManager(Context context) {
		audioDBControl = new AudioDBControl(context);
		coverDBControl = new CoverDBControl(context);
		checkBase();
	}
	
	public boolean isCached(Audio audio) {

		Cursor cursor = audioDBControl.getByUid(audio.aid);
		// An audio counts as cached when at least one row has its aid.
		boolean cached = (cursor.getCount() > 0);
		cursor.close();
		return cached;
	}
	
	public AudioDBControl getAudioDBControl() {
		return audioDBControl;
	}
	
	public CoverDBControl getCoverDBControl() {
		return coverDBControl;
	}
	
	public void checkBase() {
		
		Cursor cursor = audioDBControl.getAll();
		File f;
		Long id;
		String path;
		if (cursor != null) {
			cursor.moveToFirst();
			// moveToFirst on an empty cursor fails, so the count check guards the loop, which
			// stops after handling the last row.
			if (cursor.getCount() > 0) {
				while (true) {
					id = AudioDBControl.getUID(cursor);
					path = AudioDBControl.getPath(cursor);
					f = new File(path);
					if (!f.exists()) {
						audioDBControl.removeByID(id);
					}
					if (cursor.isLast()) break;
					cursor.moveToNext();
				}
			}
			cursor.close();
		} else {
			// A null audio cursor also skips the cover cleanup below.
			return;
		}
		
		cursor = coverDBControl.getAll();
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				while (true) {
					path = CoverDBControl.getPath(cursor);
					f = new File(path);
					if (!f.exists()) {
						coverDBControl.removeByPath(path);
					}	
					if (cursor.isLast()) break;
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}
}
