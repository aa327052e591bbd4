/*
 * Streams one URL into a local file on whichever thread runs it, and reports start, progress, end,
 * error or interruption to a DownloadingProgressListener under the caller's uid. stop() may be
 * called from another thread. It clears the volatile work flag, which run() checks before starting
 * and after each read, and which also silences later error, progress and end callbacks. A stopped
 * or failed download deletes its destination file.
 */
package valreria.vkmusic.downloading;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAudioTask implements Runnable
{
	/**
	 * Progress is published on every sixth read. The counter climbs from 0 to 5 over five reads,
	 * and on the sixth read 5 > 4 holds, so it publishes and resets to 0.
	 */
	private static final int REFRESH_PACKET_COUNT=4;
	private static final int BUFFER_SIZE=1024 * 50;//50 kb

	private final int uid;
	private final String source;
	private final String destination;
	private final DownloadingProgressListener listener;
	private volatile boolean started=false;
	private volatile boolean work=true;
	/**
	 * Set by error() or interrupt(), so that run() does not also report a successful end.
	 */
	private boolean interrupted;
	private InputStream input=null;
	private OutputStream output=null;

	public DownloadAudioTask(final int uid, final String source, final String destination, final DownloadingProgressListener listener)
	{
		this.uid=uid;
		this.source=source;
		this.destination=destination;
		this.listener=listener;
	}

	@Override
	public void run()
	{
		started=true;
		if(work)
		{
			listener.onDownloadStart(uid, source);
			try
			{
				final URL url=new URL(source);
				final URLConnection connection=url.openConnection();
				connection.connect();
				// getContentLength() is -1 when the size is unknown, and progress is then never
				// published.
				final int fileLength=connection.getContentLength();
				input=new BufferedInputStream(connection.getInputStream());
				output=new BufferedOutputStream(new FileOutputStream(destination));
				final byte[] data=new byte[BUFFER_SIZE];
				int count;
				long total=0;
				int refreshUI=0;
				while((count=input.read(data))!=-1)
				{
					// stop() is only noticed after a read returns, so the interruption waits for
					// the current read.
					if(!work)
					{
						interrupt();
						break;
					}
					output.write(data, 0, count);
					total=total + count;
					if(refreshUI > REFRESH_PACKET_COUNT && fileLength > 0)
					{
						// total is a long, so total * 100 cannot overflow; 3,000,000 of 6,000,000
						// bytes gives 50.
						publishProgress((int)((total * 100) / fileLength));
						refreshUI=0;
					}
					else
					{
						refreshUI++;
					}
				}
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				error(e.getMessage());
			}
			finally
			{
				try
				{
					if(output != null)
					{
						output.close();
					}
					if(input != null)
					{
						input.close();
					}
				}
				catch(final Exception e)
				{
					e.printStackTrace();
				}
			}
			if(!interrupted && work)
			{
				listener.onDownloadEnd(uid, source);
			}
		}
	}

	public void stop()
	{
		work=false;
	}

	public boolean isStarted()
	{
		return started;
	}

	private void removeFailedLoad()
	{
		final File file=new File(destination);
		if(file.exists())
		{
			file.delete();
		}
	}

	private void error(final String message)
	{
		interrupted=true;
		if(output != null)
		{
			removeFailedLoad();
		}
		if(work)
		{
			listener.onDownloadError(uid, message);
		}
	}

	private void interrupt()
	{
		interrupted=true;
		try
		{
			output.close();
			input.close();
		}
		catch(final IOException e)
		{
		}
		removeFailedLoad();
		listener.onDownloadInterrupted(uid);
	}

	private void publishProgress(final int progress)
	{
		if(work)
		{
			listener.onProgressUpdate(uid, progress);
		}
	}
}
