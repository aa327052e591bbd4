/*
 * Lists the audios stored in the local database through a CursorAdapter and plays one when it is
 * tapped. When the adapter is built, it walks the whole cursor once to make a playlist in cursor
 * order, so a row's position is also its index in that playlist. A click gives that playlist and
 * the start position to the player, plays the row's own item, and switches the activity to the
 * player screen.
 */
package valreria.vkmusic.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import valreria.vkmusic.DB.AudioDBControl;
import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.R;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.media.PlayListProvider;
import valreria.vkmusic.media.PlayerAudioItem;
import valreria.vkmusic.media.PlayerAudioItemCached;
import valreria.vkmusic.view.MyActionBar;

import java.util.ArrayList;
import java.util.List;

public class CachedListFragment extends ListFragment {
	private static final String LOG_TAG = "vk_CachedListFragment";
	
	/**
	 * Holds the playlist built from the cursor; it stays null until a non-empty cursor is read and
	 * is not reset when a later cursor is empty.
	 */
	private List<PlayerAudioItem> provideritems;

	private class CachedAudiosListAdapter extends CursorAdapter{
		public CachedAudiosListAdapter(Context context, Cursor c) {
			super(context, c);
			makeProvider(c);
		}
		private void makeProvider(Cursor c){
			// An empty cursor builds nothing. The loop reads each row once and stops after isLast,
			// leaving the cursor on the last row, which does no harm because CursorAdapter moves
			// to each row before bindView.
			if(c.getCount()>0){
				CachedListFragment.this.provideritems = new ArrayList<PlayerAudioItem>();
				c.moveToFirst();
				while(true){
					String artist = AudioDBControl.getArtist(c);
					String title = AudioDBControl.getTitle(c);
					String source = AudioDBControl.getPath(c);
					CachedListFragment.this.provideritems.add(
							new PlayerAudioItemCached(artist, title, source));
					if(c.isLast()) break;
					c.moveToNext();
				}
			}
		}
		@Override
		public void bindView(View v, Context context, Cursor c) {
			ViewHolder holder = (ViewHolder)v.getTag();
			String artist = AudioDBControl.getArtist(c);
			String title = AudioDBControl.getTitle(c);
			String source = AudioDBControl.getPath(c);
			holder.title.setText(title);
			holder.artist.setText(artist);
			holder.duration.setText(AudioDBControl.getDuration(c));
			// A new item is made on every bind, so the holder matches the row a recycled view now
			// shows.
			holder.audioItem = new PlayerAudioItemCached(artist, title, source);
		}
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			View v = getActivity().getLayoutInflater().inflate(R.layout.audio_cached_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView)v.findViewById(R.id.cached_item_title);
			holder.artist = (TextView)v.findViewById(R.id.cached_item_artist);
			holder.duration = (TextView)v.findViewById(R.id.cached_item_duration);
			v.setTag(holder);
			return v;
		}
	}
	
	private class ViewHolder{
		public TextView  artist, title, duration;
		public PlayerAudioItem audioItem;
	}
	/**
	 * ===================================================
	 * Lifecycle methods
	 * ===================================================
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		initTopBar(inflater);
		Cursor cursor = MuzApplication.getInstance().getAudioManager().getAudioDBControl().getAll();
		setListAdapter(new CachedAudiosListAdapter(getActivity(), cursor));	
		View v = inflater.inflate(R.layout.fragment_friends,container,false);
		return v;	
	}
	public void onDestroyView(){
		((CursorAdapter)getListAdapter()).changeCursor(null);
		// The changeCursor(null) call above closes the old cursor before the adapter is dropped.
		this.setListAdapter(null);
		Log.v(LOG_TAG,"destroy view");
		super.onDestroyView();
	}
	public void onDetach(){
		Log.v(LOG_TAG,"detach");
		super.onDetach();
	}
	/**
	 * ===================================================
	 * Private methods
	 * ===================================================
	 */
	private void initTopBar(LayoutInflater inflater){
		MyActionBar actionBar = (MyActionBar)getActivity().findViewById(R.id.topBar);
		View topBar = inflater.inflate(R.layout.top_bar_cached,null,false);
		actionBar.setViewContext(topBar);
	}
	
	
	/**
	 * ===================================================
	 * Overrides
	 * ===================================================
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		ViewHolder holder = (ViewHolder)v.getTag();
		// Without a playlist, only the tapped item is played and no provider is set.
		if(provideritems != null)
			MuzApplication.getInstance().playerService.getPlayerDelegate().
				setPlayListProvider(new PlayListProvider(provideritems, position));
		MuzApplication.getInstance().playerService.getPlayerDelegate().play(holder.audioItem);
		((VKMuz)getActivity()).switchToPlayer();
	}
	
}
