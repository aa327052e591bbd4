/*
 * Backs a list view of friends or groups: list holds every entry given at construction, and
 * filteredList holds the subset currently shown. setFilter and clearFilter rebuild that subset.
 * getCount and getView read only filteredList, so the row count and the rows come from the same
 * subset. One lock makes rebuilding the subset and reading it take turns, so a filter run on
 * another thread cannot change the size between reads. Rows reuse inflated views through a
 * ViewHolder stored in the view's tag.
 */
package valreria.vkmusic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.R;
import valreria.vkmusic.core.FriendItemInfo;
import valreria.vkmusic.view.WebImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FriendsAdapter extends BaseAdapter {
	
	private Lock lock = new ReentrantLock();
	
	private ArrayList<FriendItemInfo> list = new ArrayList<FriendItemInfo>();
	
	/**
	 * Starts as a copy of list, so every entry shows until a filter is set.
	 */
	private ArrayList<FriendItemInfo> filteredList;
	
	public FriendsAdapter() {
		list = new ArrayList<FriendItemInfo>();
		filteredList = new ArrayList<FriendItemInfo>();
	}
	
	public FriendsAdapter(List<FriendItemInfo> list) {
		this();
		// Both lists get the same entries but are separate ArrayLists, so filtering never removes
		// anything from list.
		this.list.addAll(list);
		filteredList.addAll(list);
	}
	
	public void clearFilter(){
		lock.lock();
		filteredList.clear();
		filteredList.addAll(list);
		lock.unlock();
	}
	
	@Override
	public int getCount() {
		lock.lock();
		int res = filteredList.size();
		lock.unlock();
		return res;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the entry at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public ArrayList<FriendItemInfo> getList() {
		// Shallow copy: the caller may change the returned list without affecting the adapter, but
		// the FriendItemInfo objects are shared.
		return (ArrayList<FriendItemInfo>)list.clone();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		lock.lock();
		if (convertView == null) {
			convertView = ((LayoutInflater)MuzApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.friend_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.friend = (TextView)convertView.findViewById(R.id.friend_name);
			holder.image = (WebImageView)convertView.findViewById(R.id.friend_morda);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)convertView.getTag();
		// position indexes filteredList, so it must be below the count getCount returned for the
		// same filter.
		holder.item = filteredList.get(position);
		holder.friend.setText(holder.item.title);
		holder.image.setImageURL(holder.item.photoUrl, null);
		lock.unlock();
		return convertView;
	}

	public void setFilter(String filter) {
		lock.lock();
		filteredList.clear();
		for (FriendItemInfo info: list) {
			// Case-insensitive substring match: "ROCK" keeps "Hard rock club", and an empty filter
			// keeps every entry.
			if (info.title.toLowerCase().contains(filter.toLowerCase())) {
				filteredList.add(info);
			}
		}
		lock.unlock();
	}
	
	public static class ViewHolder {
		public WebImageView image;
		public TextView friend;
		public FriendItemInfo item;
	}
}
