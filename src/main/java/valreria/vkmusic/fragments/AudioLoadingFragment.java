/*
 * Shows the download queue as a list whose rows carry artist, title, duration, a progress bar and
 * a remove button. The view starts from a copy of the queue and then follows it through the
 * DownloadInformer callbacks. Each callback posts its change to the main thread, where it edits
 * the list and the static progress map under the static listLock. Progress is keyed by
 * Audio.hashCode(), the same key the remove button passes to the queue's cancel.
 */
package valreria.vkmusic.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import valreria.vkmusic.R;
import valreria.vkmusic.downloading.DownloadInformer;
import valreria.vkmusic.downloading.DownloadQueue;
import valreria.vkmusic.view.MyActionBar;

import com.perm.kate.api.Audio;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioLoadingFragment extends Fragment implements DownloadInformer{
	/**
	 * Kept as each row view's tag, so getView and notifyHack reach the widgets without calling
	 * findViewById again.
	 */
	private class ItemHolder{
		public TextView artist,title,duration;
		public ProgressBar progressBar;
		public View removeItem;
		public Audio audio;
	}
	private class QueueAdapter extends BaseAdapter{
		/**
		 * One listener is shared by every row and takes the Audio from the button tag set in
		 * getView; the row itself leaves the list only when downloadEnd is posted.
		 */
		private OnClickListener removeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Audio audio = (Audio)v.getTag();
				DownloadQueue.getInstance().cancel(audio.hashCode());
				
			}
		};
		@Override
		public int getCount() {
			// The callbacks change list under this lock, so the size is read under it too.
			listLock.lock();
			int res = list.size();
			listLock.unlock();
			return res;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position boxed as an Integer, not the Audio, so callers must not cast it
			// to Audio.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		/*hack method update first item on visible list... digusting (i know)*/
		public void notifyHack(){
			int firstPos;
			// Only the first row is refreshed, and only when it is on screen: with firstPos 0 the
			// loop runs once for i 0, and for any larger value it does not run, so child 0 and
			// list.get(0) are the same row.
			firstPos = listView.getFirstVisiblePosition();
			if(firstPos < 1)
				for(int i = firstPos; i < 1;i++){ //update only the first list element
					View convertViewfirst = listView.getChildAt(i);
					if(convertViewfirst == null)
						return;
					ItemHolder holder = (ItemHolder)convertViewfirst.getTag();
					int progress = 0;
					listLock.lock();
					// An empty list has no row 0 to read, even if an old child view is still
					// attached.
					if(list.size()<1){ //if list now empty
						listLock.unlock();
						return;
					}
					Integer savedProgress = progressMap.get(list.get(i).hashCode());
					listLock.unlock();
					if(savedProgress != null)
						progress = savedProgress;
					// With a maximum of 99, a stored progress of 99 fills the bar; an audio with
					// no stored progress shows 0.
					holder.progressBar.setMax(99);
					holder.progressBar.setProgress(progress);
					holder.progressBar.invalidate();
				}
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is given; a recycled one keeps its
			// holder and listener and just gets new values.
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.download_audio_list_item, null);
				ItemHolder holder = new ItemHolder();
				holder.artist = (TextView)convertView.findViewById(R.id.download_item_artist);
				holder.title = (TextView)convertView.findViewById(R.id.download_item_title);
				holder.duration = (TextView)convertView.findViewById(R.id.download_item_duration);
				holder.progressBar = (ProgressBar)convertView.findViewById(R.id.download_progress_load);
				holder.removeItem = convertView.findViewById(R.id.remove_load_item);
				holder.removeItem.setOnClickListener(removeListener);
				convertView.setTag(holder);
			}
			ItemHolder holder = (ItemHolder)convertView.getTag();
			int progress = 0;
			Audio audio = list.get(position);
			// There is no entry for an audio that has not reported yet or whose entry downloadEnd
			// removed, so it shows 0.
			Integer savedProgress = progressMap.get(audio.hashCode());
			if(savedProgress != null)
				progress = savedProgress;
			if(audio != null){
				holder.audio = audio;
				holder.artist.setText(audio.artist);
				holder.title.setText(audio.title);
				long duration = audio.duration;
				// Duration is in seconds and is shown as minutes:seconds with the seconds padded
				// to two digits, e.g. 125 gives 2 and 5, so "2:05".
				holder.duration.setText(""+(duration/60)+":"+((duration%60<10)?"0":"")+(duration%60));
				holder.progressBar.setMax(99);
				holder.progressBar.setProgress(progress);
				// The remove listener reads this tag, so it is reset on every bind; otherwise a
				// recycled row would cancel the audio it showed before.
				holder.removeItem.setTag(audio);
			}
			return convertView;
		}
		
	}
	/**
	 * Because these are static, the lock and the progress map are shared by every instance and
	 * outlive a destroyed view, so progress already reported is shown again when the view is
	 * rebuilt.
	 */
	private static Lock listLock = new ReentrantLock();
	private ListView listView;
	private List<Audio> list;
	private QueueAdapter adapter;
	private Handler handler;
	private static HashMap<Integer,Integer> progressMap = new HashMap<Integer,Integer> ();
	
	
	/*
	 * ===================================================
	 * Lifecycle
	 * ===================================================
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		initTopBar(inflater);
		View v = inflater.inflate(R.layout.fragment_audio_loading, container,false);
		// This is a snapshot of the queue. After this point it changes through downloadAdd and downloadEnd.
		list = DownloadQueue.getInstance().getClonedList();
		adapter = new QueueAdapter();
		listView = (ListView)v.findViewById(R.id.download_queue_list);
		listView.setAdapter(adapter);
		// Callbacks post here so that list and view changes run on the main thread. It is set
		// before registering, as the queue may call back at once.
		handler = new Handler(getActivity().getMainLooper());
		DownloadQueue.getInstance().addUIInformer(this);
		return v;
	}
	public void onDestroyView(){
		// Drops the adapter, then unregisters from the queue this fragment registered with in
		// onCreateView.
		listView.setAdapter(null);
		DownloadQueue.getInstance().removeUIInformer(this);
		super.onDestroyView();
	}
	
	
	/*
	 * ===================================================
	 * Private methods
	 * ===================================================
	 */
	private void initTopBar(LayoutInflater inflater){
		MyActionBar actionBar = (MyActionBar)getActivity().findViewById(R.id.topBar);
		View topBar = inflater.inflate(R.layout.top_bar_loading,null,false);
		topBar.findViewById(R.id.top_bar_loading_delete_menu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearQueue();
			}
		});
		actionBar.setViewContext(topBar);
	}
	private void clearQueue(){
		// The confirm dialog appears only when the queue has at least one download; NO just closes
		// it.
		if(DownloadQueue.getInstance().getQueueSize()>=1){
			new AlertDialog.Builder(getActivity())
			.setMessage("Cancel all loads ?")
			.setCancelable(true)
			.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DownloadQueue.getInstance().cancelAll();
				}
			})
			.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {

		     }
		     }).create().show();
		}
	}
	
	
	/*
	 * ===================================================
	 * Downloader listener methods
	 * ===================================================
	 */
	@Override
	public void downloadAdd(final Audio audio) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listLock.lock();
				// New downloads go to the end of the list, and notifyDataSetChanged redraws every
				// visible row.
				list.add(audio);
				adapter.notifyDataSetChanged();
				listLock.unlock();
			}
		});
	}
	@Override
	public void downloadEnd(final Audio audio) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listLock.lock();
				list.remove(audio);
				// Drops the stored progress, so finished audios leave no entries behind and an
				// audio queued again starts at 0.
				progressMap.remove(audio.hashCode());
				adapter.notifyDataSetChanged();
				listLock.unlock();
			}
		});
	}
	@Override
	public void updateUIInfo(final Audio audio,final int progress){
		handler.post(new Runnable() {
			@Override
			public void run() {
				listLock.lock();
				// Stores the progress and redraws only row 0 rather than calling
				// notifyDataSetChanged; notifyHack locks listLock a second time, which works
				// because a ReentrantLock lets the thread holding it lock it again.
				progressMap.put(audio.hashCode(), progress);
				adapter.notifyHack();
				listLock.unlock();
			}
		});
	}

	@Override
	public void cancelledAll() {
		listLock.lock();
		listLock.unlock();
	}
}
