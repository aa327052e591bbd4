/*
 * Lazily created singleton wrapping the fixed-size thread pool on which download tasks run.
 */
package valreria.vkmusic.downloading;

import valreria.vkmusic.MuzApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader
{
	private static Downloader instance=null;
	private static Object sync=new Object();
	/**
	 * At most DOWNLOAD_THREADS_COUNT tasks run at once; further ones wait in the pool's queue.
	 */
	private final transient ExecutorService service=Executors.newFixedThreadPool(MuzApplication.DOWNLOAD_THREADS_COUNT);

	private Downloader()
	{
	}

	public static Downloader getInstance()
	{
		synchronized(sync)
		{
			if(instance == null)
			{
				instance=new Downloader();
			}
		}
		return instance;
	}

	public void execute(final Runnable command)
	{
		service.execute(command);
	}
}
