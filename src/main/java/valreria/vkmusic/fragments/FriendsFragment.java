/*
 * Shows a list of the user's friends or groups, picked by a spinner, and lets the user filter the
 * list and open an entry. When a mode is selected, checkOrLoadAdapter first tries a serialized
 * cache file for that mode. If there is no cache, it starts a LoadFriends thread. That thread
 * fetches and sorts the data from the VK API, then posts the new adapter and a cache save back to
 * the main thread through the Handler. The static spinnerpos and the workingThread field let a
 * mode switch stop a load that is still running.
 */
package valreria.vkmusic.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.R;
import valreria.vkmusic.adapters.FriendsAdapter;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.common.Utils;
import valreria.vkmusic.core.FriendItemInfo;
import valreria.vkmusic.core.GroupComparator;
import valreria.vkmusic.core.UserComparator;
import valreria.vkmusic.net.AbstractRequestThread;
import valreria.vkmusic.net.RequestCallback;
import valreria.vkmusic.view.MyActionBar;
import valreria.vkmusic.view.MySearchView;

import com.perm.kate.api.Group;
import com.perm.kate.api.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendsFragment extends ListFragment {
    private static final String LOG_TAG = "vk_FriendsFragment";
    private static final String ADAPTER_PATH = "adapter.adp";
    /**
     * Last selected mode (0 friends, 1 groups), static so it outlives the fragment and is restored
     * on the next spinner setup; -1 means nothing was selected yet.
     */
    private static int spinnerpos = -1;
    private Handler handler;
    private MySearchView searchView;
    private View searchViewContainer;
    private Spinner modeSpinner;
    private ProgressDialog loadingDialog;
    private AbstractRequestThread workingThread;
    /**
     * Success needs no handling here because LoadFriends posts the adapter itself; on error only
     * the progress dialog is dismissed.
     */
    private RequestCallback loadFriendsCallBack = new RequestCallback() {

        @Override
        public void onRequestSucces() {
        }

        @Override
        public void onRequestError(String error) {
            hideLoading();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initSpinnerMode() {
        // The spinner lives in the activity layout, not in this fragment's view, so it can be
        // found before onCreateView inflates anything.
        modeSpinner = (Spinner) getActivity().findViewById(R.id.friendsspinner);

        ArrayList<String> titles = new ArrayList<String>();
        titles.add(Extension.getResource(MuzApplication.getInstance(), R.string.title_activity_friends));
        titles.add(Extension.getResource(MuzApplication.getInstance(), R.string.title_activity_groups));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, R.id.spinner_item_text, titles);
        adapter.setDropDownViewResource(R.layout.spinner_item_down);

        modeSpinner.setAdapter(adapter);
        // Restoring the saved position makes the cache lookup and the load use the mode the user
        // last chose.
        if (spinnerpos > -1)
            modeSpinner.setSelection(spinnerpos);

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0)
                    Log.v(LOG_TAG, "LOAD FRIENDS");
                else
                    Log.v(LOG_TAG, "LOAD GROUPS");
                // A load still running for the other mode must not show or save its list.
                if (position != spinnerpos && workingThread != null)
                    workingThread.interrupt();
                // Stored before checkOrLoadAdapter because the next selection compares against it
                // to decide whether to interrupt.
                spinnerpos = position;
                checkOrLoadAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must exist before any LoadFriends thread starts, since the thread posts all UI work
        // through it.
        handler = new Handler();

        initTopBar(inflater);
        // Runs before checkOrLoadAdapter because the cache path and the load both read
        // modeSpinner's selected position.
        initSpinnerMode();
        View v = inflater.inflate(R.layout.fragment_friends, container, false);

        View header = inflater.inflate(R.layout.friend_list_header_item, null);
        FriendsAdapter.ViewHolder holder = new FriendsAdapter.ViewHolder();
        // An empty item with id 0 and group false gives the header a tag, so onListItemClick never
        // sees a null holder when the header is tapped.
        holder.item = new FriendItemInfo(0L, false, "", "");
        header.setTag(holder);

        ListView list = (ListView) (v.findViewById(android.R.id.list));
        list.addHeaderView(header);
        list.setOnScrollListener(Utils.gridScrollListener);

        checkOrLoadAdapter();

        initSearchView((MySearchView) v.findViewById(R.id.friend_search_view));
        searchViewContainer = v.findViewById(R.id.friend_search_container);

        return v;
    }

    private void initSearchView(MySearchView view) {
        searchView = view;
        searchView.setListener(new MySearchView.onTextChangeListener() {
            @Override
            public void textChanged(String text) {
                FriendsAdapter adapter = (FriendsAdapter) getListAdapter();
                if (adapter != null) {
                    // An empty query clears the filter so the full list shows again; any other
                    // text narrows the same adapter in place.
                    if (TextUtils.isEmpty(text)) {
                        adapter.clearFilter();
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.setFilter(text);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void checkOrLoadAdapter() {
        FriendsAdapter adapter = checkFriendCachedList();
        // A null result covers both a missing cache file and one that failed to read; either case
        // falls back to a network load.
        if (adapter == null)
            new LoadFriends(loadFriendsCallBack, 10000).start();
        else
            setListAdapter(adapter);
    }

    private void reloadList() {
        // Skips the cache and always fetches; the success path then overwrites the cache file for
        // the current mode.
        new LoadFriends(loadFriendsCallBack, 10000).start();
    }

    private void initTopBar(LayoutInflater inflater) {
        MyActionBar actionBar = (MyActionBar) getActivity().findViewById(R.id.topBar);
        View topBar = inflater.inflate(R.layout.top_bar_friends, null, false);
        // This listener is replaced by the one set below on the same view, so only the visibility
        // toggle takes effect.
        topBar.findViewById(R.id.top_bar_friends_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        topBar.findViewById(R.id.top_bar_friends_refresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadList();
            }
        });

        topBar.findViewById(R.id.top_bar_friends_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (searchViewContainer.getVisibility() == View.VISIBLE)
                    searchViewContainer.setVisibility(View.GONE);
                else
                    searchViewContainer.setVisibility(View.VISIBLE);
            }
        });
        actionBar.setViewContext(topBar);

    }

    // Reads the cached list for the current spinner mode; the stored objects end with a null marker.
    private FriendsAdapter checkFriendCachedList() {
        FriendsAdapter res = null;
        // The path is the state directory plus the mode index plus ADAPTER_PATH, e.g. mode 1 gives
        // "<dir>1adapter.adp", so friends and groups are cached in separate files.
        File f = new File(Extension.getAppStateDirPath(MuzApplication.getInstance()) + modeSpinner.getSelectedItemPosition() + ADAPTER_PATH);
        if (f.exists()) {
            ObjectInputStream localObjectInputStream = null;
            try {
                localObjectInputStream = new ObjectInputStream(new FileInputStream(f));
                ArrayList<FriendItemInfo> list = new ArrayList<FriendItemInfo>();
                FriendItemInfo temp = (FriendItemInfo) localObjectInputStream.readObject();
                // The loop reads until it meets the null written by saveFriendAdapter; a file cut
                // short instead throws an IOException and res stays null.
                while (temp != null) {
                    list.add(temp);
                    temp = (FriendItemInfo) localObjectInputStream.readObject();
                }
                res = new FriendsAdapter(list);

            } catch (IOException e) {
                Log.v(LOG_TAG, "" + e.getMessage());
                e.printStackTrace();
            } catch (ClassNotFoundException localClassNotFoundException) {

            } finally {

                try {
                    if (localObjectInputStream != null)
                        localObjectInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return res;
    }

    private void saveFriendAdapter() {

        // Uses the spinner position at save time, which is the same index that
        // checkFriendCachedList reads back.
        File f = new File(Extension.getAppStateDirPath(MuzApplication.getInstance()) + modeSpinner.getSelectedItemPosition() + ADAPTER_PATH);
        ObjectOutputStream localObjectOutputStream = null;
        try {
            localObjectOutputStream = new ObjectOutputStream(new FileOutputStream(f));

            // Must run after setListAdapter, because it serializes whatever adapter is currently
            // attached.
            FriendsAdapter dataAdapter = (FriendsAdapter) getListAdapter();
            for (FriendItemInfo u : dataAdapter.getList()) {
                localObjectOutputStream.writeObject(u);
            }

            // null marks the end of the list
            localObjectOutputStream.writeObject(null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (localObjectOutputStream != null)
                    localObjectOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets it be dropped with the old view; a recreated view loads it
        // again from the cache.
        setListAdapter(null);
        Log.v(LOG_TAG, "destroy view");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.v(LOG_TAG, "detach");
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Rows and the header both carry a FriendsAdapter.ViewHolder tag, so the cast holds for
        // every clickable row.
        FriendsAdapter.ViewHolder holder = (FriendsAdapter.ViewHolder) v.getTag();
        Bundle b = new Bundle();
        b.putLong("uid", holder.item.id);
        b.putBoolean("group", holder.item.group);
        // The mediator may be absent; in that case the click is ignored.
        if (MuzApplication.getInstance().getFragmentMediator() != null)
            MuzApplication.getInstance().getFragmentMediator().friendClick(b);

    }

    @Override
    public void onStop() {
        super.onStop();
        hideLoading();
        // Dropping the dialog makes showLoading build a new one for whatever activity is attached
        // next.
        loadingDialog = null;
    }

    private void showLoading() {
        // The dialog is created lazily and only while an activity is attached; without one,
        // nothing is shown.
        if (loadingDialog == null) {
            if (getActivity() != null) {
                loadingDialog = Extension.getProgressDialog(getActivity(), Extension.getResource(MuzApplication.getInstance(), R.string.waitplease), false);
            }
        }
        if (loadingDialog != null)
            loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    public class LoadFriends extends AbstractRequestThread {

        public LoadFriends(RequestCallback callback, int timeout) {
            super(callback, timeout);
        }

        @Override
        public void run() {
            // Publishing itself lets the spinner listener reach this thread and interrupt it when
            // the mode changes.
            workingThread = this;
            // Checked before any network work; this return is outside the try, so only the
            // callback dismisses the dialog.
            if (interrupted) {
                callback.onRequestError("interrupted ");
                workingThread = null;
                return;
            }
            try {

                // Network calls run on this background thread, while the dialog is shown on the
                // main thread through the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        showLoading();
                    }
                });

                final List<FriendItemInfo> infoList = new ArrayList<FriendItemInfo>();
                if (modeSpinner.getSelectedItemPosition() == 0) {
                    // Mode 0 loads friends with the listed fields and sorts them with
                    // UserComparator; any other position loads groups sorted with GroupComparator.
                    ArrayList<User> list = MuzApplication.getInstance().getVkApi().getFriends(0L, "uid, first_name, last_name, photo", 0);
                    Collections.sort(list, new UserComparator());
                    infoList.addAll(FriendItemInfo.getListFromUsersList(list));

                } else {
                    ArrayList<Group> groupList = MuzApplication.getInstance().getVkApi().getUserGroups(0L);

                    Collections.sort(groupList, new GroupComparator());
                    infoList.addAll(FriendItemInfo.getListFromGroupsList(groupList));
                }

                // Checked again after the slow API call so that a result fetched for a mode the
                // user has since left is neither shown nor cached.
                if (interrupted) {
                    callback.onRequestError("interrupted ");
                    workingThread = null;
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Setting the adapter and then saving run in the same posted block, so the
                        // save always sees this new list.
                        setListAdapter(new FriendsAdapter(infoList));
                        saveFriendAdapter();

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including an API error, is reported through the callback, which
                // hides the dialog.
                callback.onRequestError(e.getMessage());
            } finally {
                // Runs on success, error and the late interrupt return, clearing the reference and
                // always posting a dialog dismissal.
                workingThread = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        hideLoading();
                    }
                });
            }

        }
    }
}
