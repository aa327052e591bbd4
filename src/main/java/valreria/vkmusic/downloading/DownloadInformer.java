/*
 * Callbacks for UI listeners registered with DownloadQueue about added, progressing and finished
 * tracks.
 */
package valreria.vkmusic.downloading;

import com.perm.kate.api.Audio;

public interface DownloadInformer
{
	public void updateUIInfo(Audio audio, int progress);

	public void downloadAdd(Audio audio);

	public void downloadEnd(Audio audio);

	public void cancelledAll();
}
