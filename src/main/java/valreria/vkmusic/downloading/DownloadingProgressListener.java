/*
 * Callbacks a DownloadAudioTask makes, keyed by its uid, as its download starts, progresses, ends,
 * fails or is interrupted.
 */
package valreria.vkmusic.downloading;

public interface DownloadingProgressListener
{
	public void onProgressUpdate(int uid, int percentage);

	public void onDownloadStart(int uid, String url);

	public void onDownloadInterrupted(int uid);

	public void onDownloadError(int uid, String errMessage);

	public void onDownloadEnd(int uid, String url);
}
