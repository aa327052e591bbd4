/*
 * Fragment that lists the audio tracks of a user or group and lets the user play one, search,
 * check several and queue them for download. The list is shown from a file cache when one exists.
 * Otherwise it is fetched through getVkApi() on a background thread (LoadList or the search
 * thread), and the results are posted back to the UI thread through handler. Each displayed list
 * is serialized to the app state directory, under its uid and under LAST_ADAPTER_ID, the slot for
 * whatever was shown last. As a DownloadInformer, the fragment redraws its rows when a download
 * ends.
 */
package valreria.vkmusic.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.R;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.downloading.DownloadInformer;
import valreria.vkmusic.downloading.DownloadQueue;
import valreria.vkmusic.media.PlayListProvider;
import valreria.vkmusic.media.PlayerAudioItem;
import valreria.vkmusic.media.PlayerAudioItemVKAudio;
import valreria.vkmusic.net.AbstractRequestThread;
import valreria.vkmusic.net.RequestCallback;
import valreria.vkmusic.view.MyActionBar;

import com.perm.kate.api.Audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AudioListFragment extends Fragment implements DownloadInformer
{
	/**
	 * Serves both as the cache-file name and as the uid sentinel for the most recently shown list;
	 * a fragment opened without arguments restores that list.
	 */
	private static final long LAST_ADAPTER_ID=9999999;
	private long uid;
	private boolean group;
	/**
	 * Holds the AudioListAdapter constructed last, because its constructor sets this field.
	 * saveAudioListAdapter and the top-bar buttons therefore act on the newest list.
	 */
	private AudioListAdapter actualAdapter;
	private ListView listView;
	private EditText searchEdit;
	private View searchBar;
	private ProgressDialog loadingDialog;
	/**
	 * Created in onCreateView on the UI thread; background threads post their view changes through
	 * it.
	 */
	private Handler handler;
	private RequestCallback loadListCallBack=new RequestCallback()
	{
		@Override
		public void onRequestSucces()
		{
		}

		@Override
		public void onRequestError(final String errorMessage)
		{
			hideLoading();
		}
	};
	private View.OnClickListener searchClickListener=new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			searchEdit.clearFocus();
			searchBar.setVisibility(View.GONE);
			// The query is read on the UI thread before the network call moves to a background
			// thread.
			final String q=searchEdit.getText().toString();
			showLoading();
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						final ArrayList<Audio> list=((MuzApplication)getActivity().getApplication()).getVkApi().searchAudio(q, "", "", 50L, 1L);
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								listView.setAdapter(new AudioListAdapter(list));
								// Saved after construction, because saveAudioListAdapter writes
								// actualAdapter's items. Search results go only to the
								// LAST_ADAPTER_ID slot, so they reappear when the fragment is next
								// opened without arguments.
								saveAudioListAdapter(LAST_ADAPTER_ID);
							}
						});
					}
					catch(final Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								hideLoading();
							}
						});
					}
				}
			}.start();
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		handler=new Handler();
		initTopBar(inflater);
		// Defaults to the sentinel, so that without arguments checkCachedAudioList reads the
		// last-shown list.
		uid=LAST_ADAPTER_ID;
		final View view=inflater.inflate(R.layout.fragment_audio_list, container, false);
		initViews(view);
		final Bundle bundle=getArguments();
		if((bundle != null) && (bundle.size() > 0))
		{
			uid=bundle.getLong("uid");
			group=bundle.getBoolean("group");
			// Arguments are cleared once read, so a later onCreateView of this fragment falls back
			// to the last-shown list.
			clearArguments();
		}
		final AudioListAdapter adapter=checkCachedAudioList();
		// The sentinel only selects the cache file; LoadList and refresh then fetch with uid 0.
		if(uid == LAST_ADAPTER_ID)
		{
			uid=0;
		}
		if(adapter != null)
		{
			listView.setAdapter(adapter);
			// Re-saving under LAST_ADAPTER_ID makes this list the one restored next time. For
			// example, opening with uid 42 and a cached file 42 copies that list into the slot.
			saveAudioListAdapter(LAST_ADAPTER_ID);
		}
		else
		{
			showLoading();
			new LoadList(loadListCallBack, 10000).start();
		}
		// Registered here and removed in onDestroyView, so downloadEnd reaches this fragment only
		// while its view exists.
		DownloadQueue.getInstance().addUIInformer(this);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		listView.setAdapter(null);
		DownloadQueue.getInstance().removeUIInformer(this);
		super.onDestroyView();
	}

	private void clearArguments()
	{
		getArguments().clear();
	}

	private void initViews(final View view)
	{
		searchEdit=(EditText)view.findViewById(R.id.search_bar_text);
		searchBar=view.findViewById(R.id.search);
		listView=(ListView)view.findViewById(R.id.results_list);
		view.findViewById(R.id.search_bar_confirm).setOnClickListener(searchClickListener);
	}

	/**
	 * Returns null when no cache file exists for uid or the file cannot be read, which makes
	 * onCreateView fetch from the network.
	 */
	private AudioListAdapter checkCachedAudioList()
	{
		AudioListAdapter res=null;
		try
		{
			final File file=new File(Extension.getAppStateDirPath(getActivity()) + String.valueOf(uid));
			if(file.exists())
			{
				final FileInputStream fileStream=new FileInputStream(file);
				try
				{
					final ObjectInputStream inputStream=new ObjectInputStream(fileStream);
					// Constructing the adapter also makes it actualAdapter before onCreateView
					// shows it.
					res=new AudioListAdapter((ArrayList<Audio>)inputStream.readObject());
					inputStream.close();
				}
				finally
				{
					fileStream.close();
				}
			}
		}
		catch(ClassNotFoundException | IOException e)
		{
		}
		return res;
	}

	private class LoadList extends AbstractRequestThread
	{
		public LoadList(final RequestCallback callback, final int timeout)
		{
			super(callback, timeout);
		}

		@Override
		public void run()
		{
			try
			{
				final ArrayList<Audio> list=((MuzApplication)getActivity().getApplication()).getVkApi().getAudio(uid, group ? uid : 0L, 0L, null);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listView.setAdapter(new AudioListAdapter(list));
						// Saved under both ids, so this owner's list loads from cache next time
						// and also becomes the last-shown list.
						saveAudioListAdapter(uid);
						saveAudioListAdapter(LAST_ADAPTER_ID);
					}
				});
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				callback.onRequestError(e.getMessage());
			}
			finally
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						hideLoading();
					}
				});
			}
		}
	}

	/**
	 * Writes actualAdapter's item list with Java serialization. A failed write deletes the file,
	 * so a partial one is not left for checkCachedAudioList.
	 */
	private void saveAudioListAdapter(final long id)
	{
		final File file=new File(Extension.getAppStateDirPath(MuzApplication.getInstance().getApplicationContext()) + String.valueOf(id));
		try
		{
			final FileOutputStream fileStream=new FileOutputStream(file);
			try
			{
				final ObjectOutputStream oos=new ObjectOutputStream(fileStream);
				oos.writeObject(actualAdapter.getItems());
				oos.close();
			}
			finally
			{
				fileStream.close();
			}
		}
		catch(final IOException e)
		{
			file.delete();
		}
	}

	private void initTopBar(final LayoutInflater inflater)
	{
		final MyActionBar actionBar=(MyActionBar)getActivity().findViewById(R.id.topBar);
		final View topBar=inflater.inflate(R.layout.top_bar_audios, null, false);
		topBar.findViewById(R.id.top_bar_audios_check_all).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if(actualAdapter != null)
				{
					actualAdapter.checkAll();
					actualAdapter.notifyDataSetChanged();
				}
			}
		});
		topBar.findViewById(R.id.top_bar_audios_refresh).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showLoading();
				// Refresh always fetches again, even when a cache exists, and LoadList saves the
				// result over the cached copies.
				MuzApplication.getInstance().getAudioManager().checkBase();
				new LoadList(loadListCallBack, 10000).start();
			}
		});
		topBar.findViewById(R.id.top_bar_audios_search).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if(searchBar.getVisibility() == View.VISIBLE)
				{
					searchBar.setVisibility(View.GONE);
				}
				else
				{
					searchBar.setVisibility(View.VISIBLE);
				}
			}
		});
		topBar.findViewById(R.id.top_bar_audios_load).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if(actualAdapter != null)
				{
					// getCheckedItems leaves out tracks that are already cached; tracks that are
					// already queued are dropped by addToQueue's hashCode check.
					final ArrayList<Audio> items=actualAdapter.getCheckedItems();
					if(items.size() >= 1)
					{
						// Checks are cleared before queueing. After the redraw, queued rows show
						// the cached marker instead of a checkbox through checkCached.
						actualAdapter.clearChecks();
						actualAdapter.notifyDataSetChanged();
						for(final Audio audio : items)
						{
							DownloadQueue.getInstance().addToQueue(audio);
						}
						if(MuzApplication.getInstance().getFragmentMediator() != null)
						{
							MuzApplication.getInstance().getFragmentMediator().switchToLoadingList();
						}
					}
				}
			}
		});
		actionBar.setViewContext(topBar);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		hideLoading();
		// The dialog is dropped on stop, so showLoading builds a new one for the current activity.
		loadingDialog=null;
	}

	private void showLoading()
	{
		// Created lazily and then reused across shows.
		if((loadingDialog == null) && (getActivity() != null))
		{
			loadingDialog=Extension.getProgressDialog(getActivity(), Extension.getResource(MuzApplication.getInstance(), R.string.waitplease), false);
		}
		loadingDialog.show();
	}

	private void hideLoading()
	{
		if(loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
	}

	/**
	 * Per-row view cache, kept in the row's tag so that recycled rows skip findViewById.
	 */
	private class ViewHolder
	{
		public TextView artistText;
		public TextView titleText;
		public TextView durationText;
		public CheckBox checkBox;
		public View listenView;
		public Audio item;
	}

	private class AudioListAdapter extends BaseAdapter
	{
		public void clearChecks()
		{
			for(int i=0; i < getCount(); i++)
			{
				checks[i]=false;
			}
		}

		public ArrayList<Audio> getItems()
		{
			return items;
		}

		/**
		 * One flag per item, indexed by position and sized once in the constructor from items.
		 */
		private boolean[] checks;
		private ArrayList<Audio> items;
		private boolean checkedAll=false;
		private View.OnClickListener checkedListener=new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The checkbox's tag is its row position, which getView resets each time the row
				// is reused.
				final int pos=(Integer)v.getTag();
				checks[pos]=!checks[pos];
			}
		};

		public AudioListAdapter(final ArrayList<Audio> items)
		{
			this.items=items;
			this.checks=new boolean[items.size()];
			actualAdapter=this;
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		private View.OnClickListener listenCLick=new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The play button's tag is the row's Audio. The whole list is wrapped into a
				// PlayListProvider together with the clicked track's index before playback starts.
				final Audio audio=(Audio)v.getTag();
				((VKMuz)getActivity()).switchToPlayer();
				final ArrayList<PlayerAudioItem> providerList=new ArrayList<>();
				final int pos=items.indexOf(audio);
				for(final Audio item : items)
				{
					providerList.add(new PlayerAudioItemVKAudio(item));
				}
				MuzApplication.getInstance().playerService.getPlayerDelegate().setPlayListProvider(new PlayListProvider(providerList, pos));
				MuzApplication.getInstance().playerService.getPlayerDelegate().play(new PlayerAudioItemVKAudio(audio));
			}
		};

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(final int position)
		{
			return position;
		}

		private boolean isCached(final int pos)
		{
			return MuzApplication.getInstance().getAudioManager().isCached(items.get(pos));
		}

		private void checkCached(final View v, final int pos)
		{
			// Tracks that are already cached or waiting in DownloadQueue show the cached marker
			// and hide the checkbox, so they cannot be checked again.
			if(isCached(pos) || DownloadQueue.getInstance().isInQueue(items.get(pos)))
			{
				v.findViewById(R.id.cached).setVisibility(View.VISIBLE);
				v.findViewById(R.id.check).setVisibility(View.INVISIBLE);
			}
			else
			{
				v.findViewById(R.id.cached).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.check).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			ViewHolder holder;
			View view=convertView;
			if(view == null)
			{
				view=getActivity().getLayoutInflater().inflate(R.layout.audio_list_item, null);
				holder=new ViewHolder();
				holder.artistText=(TextView)view.findViewById(R.id.result_item_artist);
				holder.titleText=(TextView)view.findViewById(R.id.result_item_title);
				holder.durationText=(TextView)view.findViewById(R.id.result_item_duration);
				holder.checkBox=(CheckBox)view.findViewById(R.id.check);
				holder.checkBox.setOnClickListener(checkedListener);
				holder.listenView=view.findViewById(R.id.play_button);
				holder.listenView.setOnClickListener(listenCLick);
				view.setTag(holder);
			}
			// Runs for reused rows too, because the cached state changes as downloads finish.
			checkCached(view, position);
			holder=(ViewHolder)view.getTag();
			holder.item=items.get(position);
			holder.artistText.setText(items.get(position).artist);
			holder.titleText.setText(items.get(position).title);
			final long duration=items.get(position).duration;
			// Formats seconds as m:ss; for example, 125 becomes 2:05 and 600 becomes 10:00.
			holder.durationText.setText(String.valueOf(duration / 60) + ":" + ((duration % 60) < 10 ? "0" : "") + String.valueOf(duration % 60));
			holder.checkBox.setChecked(checks[position]);
			holder.checkBox.setTag(position);
			holder.listenView.setTag(holder.item);
			return view;
		}

		/**
		 * Toggles by its own flag, not by the current checks. The first call checks every row and
		 * the second clears them all, even if rows were clicked in between.
		 */
		public void checkAll()
		{
			boolean fill=false;
			if(!checkedAll)
			{
				fill=true;
			}
			for(int i=0; i < items.size(); i++)
			{
				checks[i]=fill;
			}
			checkedAll=!checkedAll;
		}

		public ArrayList<Audio> getCheckedItems()
		{
			final ArrayList<Audio> res=new ArrayList<>();
			for(int i=0; i < items.size(); i++)
			{
				// Cached tracks are skipped even when they are checked, for example after
				// checkAll.
				if(checks[i] && !isCached(i))
				{
					res.add(items.get(i));
				}
			}
			return res;
		}
	}

	/**
	 * Progress is ignored; rows change state only when a download ends.
	 */
	@Override
	public void updateUIInfo(final Audio audio, final int progress)
	{
	}

	@Override
	public void downloadAdd(final Audio audio)
	{
	}

	@Override
	public void downloadEnd(final Audio audio)
	{
		// DownloadQueue calls this on a pool or cancelling thread, so the redraw is posted to the
		// UI thread. notifyDataSetChanged reruns getView, and with it checkCached, for each
		// visible row.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(actualAdapter != null)
				{
					actualAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void cancelledAll()
	{
	}
}
