/*
 * Keeps one shared MediaPlayer behind a singleton and mirrors its progress onto a PlayerControls
 * view. Playback runs as reset, setDataSource, prepare, start, the order PlayerDelegate uses;
 * reset swaps in a fresh MediaPlayer and releases the old one on its own thread. Buffering
 * callbacks and a once-a-second loop both post updateUIRunnable to the handler, so view calls
 * happen on that handler's thread. canControl is false from reset or prepare until the prepared
 * callback fires. Completions go to the controls first, then to the registered listener.
 */
package valreria.vkmusic.media;

import android.media.MediaPlayer;
import android.os.Handler;

import valreria.vkmusic.thread.GlobalExecutor;
import valreria.vkmusic.view.PlayerControls;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener
{
	private static final AudioPlayer instance = new AudioPlayer();
	private MediaPlayer player;
	/**
	 * Percent from 0 to 100; the available seek-bar span is this share of duration, e.g. 40 of
	 * 200000 ms gives 80000.
	 */
	private int bufferedPercent = 0;
	private int duration = 0;
	private int currentPosition = 0;
	private PlayerControls controls;
	private Handler handler;
	private boolean canControl;
	private MediaPlayer.OnCompletionListener completionListener;
	private boolean updateUI = false;
	/**
	 * Runs on the handler thread, reading the position there and pushing max, progress and
	 * buffered span to the controls.
	 */
	private Runnable updateUIRunnable = new Runnable()
	{
		public void run()
		{
			currentPosition = player.getCurrentPosition();
			if(canUpdateUI())
			{
				controls.setSeekBarMax(duration);
				controls.setSeekBarProgress(currentPosition);
				controls.setSeekBarAvailable((int)((float)bufferedPercent / 100 * duration));
			}
		}
	};
	/**
	 * Self-rescheduling poll: it runs on GlobalExecutor, posts a refresh, then one second later
	 * hands itself back to the executor; it ends once stop clears updateUI.
	 */
	private Runnable uIUpdater = new Runnable()
	{
		
		public void run()
		{
			updateUI();
			if(updateUI)
				handler.postDelayed(new Runnable()
				{
					
					public void run()
					{
						GlobalExecutor.getInstance().execute(uIUpdater);
					}
				}, 1000);
		}
	};

	private AudioPlayer()
	{
		playerInit();
	}

	public static AudioPlayer getInstance()
	{
		return instance;
	}

	public boolean canControl()
	{
		return canControl;
	}

	private void playerInit()
	{
		player = new MediaPlayer();
		player.setOnBufferingUpdateListener(this);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			
			public void onPrepared(MediaPlayer mp)
			{
				// The prepared listener is the only place that sets canControl true.
				canControl = true;
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			
			public void onCompletion(MediaPlayer mp)
			{
				if(canUpdateUI()) controls.onCompletion(mp);
				if(completionListener!=null)
					completionListener.onCompletion(mp);
			}
		});
	}

	public boolean isPlaying()
	{
		return player.isPlaying();
	}

	public void setPlayerControls(PlayerControls c, final Handler h, final PlayerDelegate delegate)
	{
		handler = h;
		controls = c;
		h.post(new Runnable()
		{
			
			public void run()
			{
				if(canUpdateUI()) controls.setPlayer(AudioPlayer.this, delegate);
			}
		});
		updateUI();
	}

	public void setDataSource(String url)
	{
		try
		{
			player.setDataSource(url);
			// Treats the whole source as available until a buffering update reports less.
			bufferedPercent = 100;
		}
		catch(IOException e) { e.printStackTrace(); }
	}

	public void prepare()
	{
		canControl = false;
		try
		{
			player.prepare();
			// prepare blocks until the player is ready, so the duration is valid here.
			duration = player.getDuration();
			updateUI();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
	}

	public void start()
	{
		player.start();
		if(canUpdateUI())
			handler.post(new Runnable()
			{
				
				public void run()
				{
					if(canUpdateUI()) controls.updateControlsState();
				}
			});
		// Starts the poll only if it isn't already running, so repeated start calls don't stack
		// loops.
		if(!updateUI)
		{
			updateUI = true;
			GlobalExecutor.getInstance().execute(uIUpdater);
		}
	}

	public void pause()
	{
		player.pause();
	}

	public void stop()
	{
		updateUI = false;
		player.stop();
	}

	public void reset()
	{
		canControl = false;
		// The replacement player is installed before the old one is released on its own thread, so
		// this call does not wait for that release.
		MediaPlayer oldPlayer = player;
		playerInit();
		new PlayerReseter(oldPlayer).start();
	}

	public void seekTo(int pos)
	{
		player.seekTo(pos);
	}

	
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		bufferedPercent = percent;
		updateUI();
	}

	private boolean canUpdateUI()
	{
		return controls != null;
	}

	private void updateUI()
	{
		if(handler != null) handler.post(updateUIRunnable);
	}

	public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener)
	{
		this.completionListener = completionListener;
	}
	
	private class PlayerReseter extends Thread
	{
		private MediaPlayer player;

		public PlayerReseter(MediaPlayer playerToReset)
		{
			player = playerToReset;
		}

		
		public void run()
		{
			super.run();
			player.release();
			player = null;
		}
	}
}
