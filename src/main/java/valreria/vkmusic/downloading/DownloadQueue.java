/*
 * Process-wide registry of tracks being downloaded, keyed by each Audio's hashCode. addToQueue
 * records the track, tells the registered DownloadInformers and hands a DownloadAudioTask to the
 * Downloader pool. The task's callbacks return through downloadListener on pool threads, and
 * loadEnd or cancel then removes the track from queue, taskMap and list. queueLock guards those
 * collections, and most informer calls are made after it is released.
 */
package valreria.vkmusic.downloading;

import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.common.Extension;

import com.perm.kate.api.Audio;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadQueue
{
	private static DownloadQueue instance=null;
	private static Object sync=new Object();
	private Lock queueLock=new ReentrantLock();
	private HashMap<Integer, Audio> queue=new HashMap<>();
	private HashMap<Integer, DownloadAudioTask> taskMap=new HashMap<>();
	/**
	 * Insertion-ordered copy of the queued tracks, used for snapshots and membership checks.
	 */
	private CopyOnWriteArrayList<Audio> list=new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<DownloadInformer> informers=new CopyOnWriteArrayList<>();
	private DownloadingProgressListener downloadListener=new DownloadingProgressListener()
	{
		@Override
		public void onProgressUpdate(final int uid, final int percentage)
		{
			// Only the lookup is locked. A uid that cancel already removed yields null, and its
			// progress is dropped.
			queueLock.lock();
			final Audio audio=queue.get(uid);
			queueLock.unlock();
			if(audio != null)
			{
				for(final DownloadInformer informer : informers)
				{
					informer.updateUIInfo(audio, percentage);
				}
			}
		}

		@Override
		public void onDownloadStart(final int uid, final String url)
		{
		}

		@Override
		public void onDownloadInterrupted(final int uid)
		{
			loadEnd(uid, false);
		}

		@Override
		public void onDownloadError(final int uid, final String errMessage)
		{
			loadEnd(uid, false);
		}

		@Override
		public void onDownloadEnd(final int uid, final String url)
		{
			loadEnd(uid, true);
		}
	};

	private DownloadQueue()
	{
	}

	public static DownloadQueue getInstance()
	{
		synchronized(sync)
		{
			if(instance == null)
			{
				instance=new DownloadQueue();
			}
		}
		return instance;
	}

	private void loadEnd(final int uid, final boolean saved)
	{
		queueLock.lock();
		final Audio audio=queue.get(uid);
		queueLock.unlock();
		// This is null when cancel removed the entry first; the informers then already heard
		// downloadEnd from cancel and are not told a second time.
		if(audio != null)
		{
			// Recorded before the informers are told, so they see the track as downloaded.
			if(saved)
			{
				MuzApplication.getInstance().getAudioManager().getAudioDBControl().addAudio(audio);
			}
			for(final DownloadInformer informer : informers)
			{
				informer.downloadEnd(audio);
			}
		}
		// If the entry is already gone, list.remove receives null and removes nothing, because
		// list never holds null.
		queueLock.lock();
		list.remove(queue.get(uid));
		queue.remove(uid);
		taskMap.remove(uid);
		queueLock.unlock();
	}

	public void addToQueue(final Audio audio)
	{
		queueLock.lock();
		// A second Audio with the same hashCode is ignored, so queueing a track twice starts only
		// one download.
		if(queue.get(audio.hashCode()) == null)
		{
			queue.put(audio.hashCode(), audio);
			list.add(audio);
			queueLock.unlock();
			for(final DownloadInformer informer : informers)
			{
				informer.downloadAdd(audio);
			}
			queueLock.lock();
			// The task is created and submitted while the lock is held, so even a task that ends
			// at once makes its loadEnd wait until taskMap holds it.
			final DownloadAudioTask task=new DownloadAudioTask(audio.hashCode(), audio.url, Extension.getAudioPath(audio.title), downloadListener);
			taskMap.put(audio.hashCode(), task);
			Downloader.getInstance().execute(task);
			queueLock.unlock();
		}
		else
		{
			queueLock.unlock();
		}
	}

	public void cancelAll()
	{
		queueLock.lock();
		// Iterates over a clone because cancel removes entries from queue. The lock is reentrant,
		// so the nested locking inside cancel does not block.
		for(final Audio audio : ((HashMap<Integer, Audio>)queue.clone()).values())
		{
			cancel(audio.hashCode());
		}
		queueLock.unlock();
	}

	public void cancel(final Integer taskID)
	{
		queueLock.lock();
		final DownloadAudioTask task=taskMap.get(taskID);
		if(task == null)
		{
			queueLock.unlock();
		}
		else
		{
			// A running task notices stop() at its next read, deletes its partial file and reports
			// onDownloadInterrupted. A task that has not run yet reports nothing, so the entry is
			// removed here.
			task.stop();
			taskMap.remove(taskID);
			final Audio audio=queue.get(taskID);
			queueLock.unlock();
			if(audio != null)
			{
				for(final DownloadInformer informer : informers)
				{
					informer.downloadEnd(audio);
				}
				queueLock.lock();
				queue.remove(taskID);
				list.remove(audio);
				queueLock.unlock();
			}
		}
	}

	public void addUIInformer(final DownloadInformer informer)
	{
		informers.add(informer);
	}

	public void removeUIInformer(final DownloadInformer informer)
	{
		informers.remove(informer);
	}

	public List<Audio> getClonedList()
	{
		queueLock.lock();
		// Returns a snapshot, so callers can iterate while downloads are added or removed.
		final List<Audio> result=(CopyOnWriteArrayList<Audio>)list.clone();
		queueLock.unlock();
		return result;
	}

	public int getQueueSize()
	{
		queueLock.lock();
		final int res=queue.size();
		queueLock.unlock();
		return res;
	}

	public boolean isInQueue(final Audio audio)
	{
		boolean res=false;
		queueLock.lock();
		if(list.indexOf(audio) > -1)
		{
			res=true;
		}
		queueLock.unlock();
		return res;
	}
}
