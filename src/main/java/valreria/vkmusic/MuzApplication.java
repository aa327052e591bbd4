/*
 * Process-wide state holder. onCreate records the static instance and prepares the app folders. It
 * decodes the icon and placeholder bitmaps and puts a photo loader and image cache into Utils
 * statics. It then builds the AudioManager and empties the app state directory. The account and
 * Api fields stay null until login code calls setAccount and setVkApi.
 */
package valreria.vkmusic;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import valreria.vkmusic.common.Extension;
import valreria.vkmusic.common.Utils;
import valreria.vkmusic.connection.Account;
import valreria.vkmusic.core.AudioManager;
import valreria.vkmusic.fragments.FragmentMediator;
import valreria.vkmusic.photo.ImageCache;
import valreria.vkmusic.services.DownloadService;
import valreria.vkmusic.services.PlayerService;
import valreria.vkmusic.thread.PhotoLoadManager;

import com.perm.kate.api.Api;

import java.io.File;

public class MuzApplication extends Application
{
	/**
	 * Assigned in onCreate, so getInstance returns null before the Application is created.
	 */
	private static MuzApplication instance;

	public static MuzApplication getInstance()
	{
		return instance;
	}

	public static final int DOWNLOAD_THREADS_COUNT = 1;
	private Account account;
	private AudioManager audioManager;
	private Api vkApi;
	public Bitmap iconBitmap;
	private FragmentMediator fragmentMediator;

	public Bitmap noCoverBitmap;

	public AudioManager getAudioManager()
	{
		return audioManager;
	}

	public PlayerService playerService;
	public DownloadService downloadService;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		initAppFolders();
		iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		Utils.manager = new PhotoLoadManager(this, 100);
		// The size argument is 1024 * 1024 * 2 = 2,097,152.
		Utils.imageCache = new ImageCache(this, 1024 * 1024 * 2);
		noCoverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_large);

		audioManager = new AudioManager(this);
		// clearCaches runs after the folders are checked, so the state directory is emptied on
		// every process start.
		clearCaches();
	}

	public Account getAccount()
	{
		return account;
	}

	public void setAccount(Account account)
	{
		this.account = account;
	}

	public Api getVkApi()
	{
		return vkApi;
	}

	public void setVkApi(Api vkApi)
	{
		this.vkApi = vkApi;
	}


	private void initAppFolders()
	{
		Extension. checkFolders(this);
	}

	/**
	 * Deletes only the direct children of the state directory. File.delete returns false without
	 * throwing for a non-empty subdirectory, so such entries stay.
	 */
	public void clearCaches()
	{
		try
		{
			File f = new File(Extension.getAppStateDirPath(this));
			if (f.exists())
			{
				File[] files = f.listFiles();
				// listFiles returns null on an I/O error or when the path is not a directory.
				if (files != null)
				{
					for (File fil : files)
					{
						fil.delete();
					}
				}
			}
			// Recreates the directory if it was missing; this is a no-op when it already exists.
			f.mkdirs();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public FragmentMediator getFragmentMediator()
	{
		return fragmentMediator;
	}

	public void setFragmentMediator(FragmentMediator fragmentMediator)
	{
		this.fragmentMediator = fragmentMediator;
	}

}
