/*
 * Hosts the main screen of the music app: a container that swaps between four list fragments, a
 * bottom tool bar that highlights the active one, a sliding player panel and an ad banner.
 * FragmentController performs every fragment switch and calls BottomToolBarController so that the
 * highlighted button follows the shown fragment. Both keep index 0 to 3 in the same order, so the
 * order in initFragments and the order of buttons must match. onStart starts and binds the player
 * and download services and stores them in MuzApplication; onStop unbinds them and shows the
 * player notification while music plays.
 */
package valreria.vkmusic.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.PreferenceActivity;
import valreria.vkmusic.R;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.connection.Account;
import valreria.vkmusic.connection.AppInfo;
import valreria.vkmusic.fragments.AudioListFragment;
import valreria.vkmusic.fragments.AudioLoadingFragment;
import valreria.vkmusic.fragments.CachedListFragment;
import valreria.vkmusic.fragments.FragmentMediator;
import valreria.vkmusic.fragments.FriendsFragment;
import valreria.vkmusic.media.PlayerDelegate;
import valreria.vkmusic.services.DownloadService;
import valreria.vkmusic.services.PlayerService;
import valreria.vkmusic.view.SlidingView;
import valreria.vkmusic.view.ToolButton;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.perm.kate.api.Api;

import java.util.ArrayList;

public class VKMuz extends FragmentActivity {
    /**
     * Used as the numeric shortcut of the settings menu item, which is how onOptionsItemSelected
     * recognises that item.
     */
    private static final char PREFERENCES = 'P';
    /**
     * Bundle key for FragmentController's current position, written in onSaveInstanceState and
     * read in onCreate.
     */
    private static final String CURRENT_ACTIVE_FRAGMENT = "current_active";
    private FragmentController fragmentController;

    public FragmentController getFragmentController() {
        return fragmentController;
    }

    private BottomToolBarController bottomToolBarController;
    private SlidingView slidingView;
    /**
     * Id of the layout container that FragmentController.setFragment replaces its fragments into.
     */
    private int fragmentContainerId;
    private AdView mAdView;

    @Override
    public void onBackPressed() {
        // A visible player panel takes the first back press. Otherwise the rate prompt may take
        // over, and the activity then closes from the dialog's buttons.
        if (slidingView.isShowed()) {
            slidingView.hide();
        } else {
            if (!checkAskRateApp()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true when the rate dialog was shown, so the caller skips the default back action.
     * Both buttons call finish(), but dismissing the dialog any other way leaves the activity open
     * and the next back press asks again. Ticking the box before either button stores the flag
     * that stops later prompts.
     */
    private boolean checkAskRateApp() {
        boolean result = true;
        if (!Extension.getDontShowChecked()) {
            LinearLayout group = new LinearLayout(this);
            group.setOrientation(LinearLayout.VERTICAL);
            TextView text = new TextView(this);
            text.setText(Extension.getResource(this, R.string.markplease));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(16);

            final CheckBox check = new CheckBox(this);
            check.setTextSize(14);
            check.setText(Extension.getResource(this, R.string.dontshow));

            group.addView(text);
            group.addView(check);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setPositiveButton(Extension.getResource(this, R.string.da),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (check.isChecked())
                                        Extension.saveDontShowChecked(true);
                                    String myUrl = "market://details?id=valreria.vkmusic";
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl));
                                    startActivity(intent);
                                    finish();
                                }
                            })
                    .setNegativeButton(Extension.getResource(this, R.string.net),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (check.isChecked())
                                        Extension.saveDontShowChecked(true);
                                    finish();
                                }
                            }).setView(group);
            builder.create().show();
        } else
            result = false;
        return result;
    }

    /**
     * Position in this list is the index used by FragmentController and by
     * BottomToolBarController's button list: 0 friends, 1 search/audio list, 2 loading list, 3
     * cached list.
     */
    private ArrayList<Fragment> initFragments() {
        ArrayList<Fragment> result = new ArrayList<Fragment>();
        result.add(new FriendsFragment());
        result.add(new AudioListFragment());
        result.add(new AudioLoadingFragment());
        result.add(new CachedListFragment());
        return result;
    }

    /**
     * All four buttons share one listener, which tells them apart by view id.
     */
    private void initializeToolButtons() {
        bottomToolBarController = new BottomToolBarController(findViewById(R.id.bottombar));
        findViewById(R.id.tool_bar_friends).setOnClickListener(toolButtonClick);
        findViewById(R.id.tool_bar_search).setOnClickListener(toolButtonClick);
        findViewById(R.id.tool_bar_load_list).setOnClickListener(toolButtonClick);
        findViewById(R.id.tool_bar_cached_list).setOnClickListener(toolButtonClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vkmuz);
        initializeToolButtons();

        fragmentContainerId = R.id.fragment_container;
        fragmentController = new FragmentController(initFragments());
        // Lets fragments request switches (friend picked, go to loading list) through this
        // activity's controller.
        MuzApplication.getInstance().setFragmentMediator(fragmentMediator);
        slidingView = (SlidingView) findViewById(R.id.slideView);
        // A restored position is only recorded and highlighted here; no fragment transaction is
        // committed for it. A saved -1, meaning no fragment had been shown, falls back to the
        // audio list at index 1, as does a fresh start.
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt(CURRENT_ACTIVE_FRAGMENT) > -1) {
                bottomToolBarController.pressed(savedInstanceState.getInt(CURRENT_ACTIVE_FRAGMENT));
                fragmentController.setCurrentPosition(savedInstanceState.getInt(CURRENT_ACTIVE_FRAGMENT));
            } else {
                fragmentController.setCurrentFragment(1);
            }
        } else {
            fragmentController.setCurrentFragment(1);
        }
        // An intent carrying a bundle with playervisible set to "true" opens the activity with the
        // player panel already showing.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null && "true".equals(bundle.getString("playervisible"))) {
            slidingView.setShowed(true);
        }
        initAdView();
    }

    /**
     * Removes and destroys only the first WebView found among the direct children; the loop stops
     * after it.
     */
    private void destroyWebView(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof WebView) {
                WebView webView = (WebView) viewGroup.getChildAt(i);
                viewGroup.removeView(webView);
                webView.destroy();
                break;
            }
        }
    }

    /**
     * Ad teardown runs before super.onDestroy while the view tree is still attached.
     */
    @Override
    protected void onDestroy() {
        mAdView.stopLoading();
        destroyWebView(mAdView);
        ((ViewGroup) mAdView.getParent()).removeView(mAdView);

        // Clears the player view held by the delegate so the service keeps no reference to this
        // activity's sliding panel after it is destroyed.
        if (MuzApplication.getInstance().playerService != null
                && MuzApplication.getInstance().playerService.getPlayerDelegate() != null) {
            MuzApplication.getInstance().playerService.getPlayerDelegate()
                    .setPlayerView(null, new Handler(getMainLooper()));
        }
        super.onDestroy();
    }

    boolean playerBound = false;
    boolean downloadBound = false;
    /**
     * On connect, the service instance is published through MuzApplication for the rest of the
     * app, and the sliding panel is attached as its player view with a main-thread handler.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            MuzApplication.getInstance().playerService = binder.getService();
            playerBound = true;
            MuzApplication.getInstance().playerService.getPlayerDelegate()
                    .setPlayerView(slidingView, new Handler(getMainLooper()));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    private ServiceConnection downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            MuzApplication.getInstance().downloadService = binder.getService();
            downloadBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadBound = false;
        }
    };

    /**
     * The services are started as well as bound so they keep running after onStop unbinds them.
     * Any player notification is cancelled while the activity is in front.
     */
    @Override
    protected void onStart() {
        checkLoginStatus();
        startService(new Intent(this, PlayerService.class));
        Intent intent = new Intent(this, PlayerService.class);
        bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);

        startService(new Intent(this, DownloadService.class));
        Intent intent2 = new Intent(this, DownloadService.class);
        bindService(intent2, downloadServiceConnection, Context.BIND_AUTO_CREATE);

        ((NotificationManager) MuzApplication.getInstance().getSystemService(NOTIFICATION_SERVICE)).cancel(PlayerDelegate.NOTIFICATION_ID);
        super.onStart();
    }

    /**
     * After unbinding, the service references in MuzApplication stay set. A playing track keeps
     * its notification so playback can be controlled outside the activity; otherwise the
     * notification is cancelled.
     */
    @Override
    protected void onStop() {
        unbindService(playerServiceConnection);
        unbindService(downloadServiceConnection);
        if (MuzApplication.getInstance().playerService != null) {
            if (!MuzApplication.getInstance().playerService.getPlayerDelegate().isPlaying()) {
                ((NotificationManager) MuzApplication.getInstance().getSystemService(NOTIFICATION_SERVICE)).cancel(PlayerDelegate.NOTIFICATION_ID);
            } else
                MuzApplication.getInstance().playerService.getPlayerDelegate().showNotification();
        }

        super.onStop();
    }

    /**
     * Only a restored account that reports being logged in is installed, together with a new Api
     * built from its access token; otherwise the application's account and Api are left unchanged.
     */
    private void checkLoginStatus() {
        Account account = Account.getRestored(this);
        if (account.isLogined()) {
            ((MuzApplication) getApplication()).setAccount(account);
            ((MuzApplication) getApplication()).setVkApi(new Api(account.access_token, AppInfo.API_ID));
        }
    }

    private void initAdView() {
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest();
        adRequest.addKeyword("VK music player");
        mAdView.loadAd(adRequest);
    }

    /**
     * The button is highlighted before the switch so that it looks pressed even when the switch
     * does nothing, for example when that fragment is already current.
     */
    private View.OnClickListener toolButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bottomToolBarController.pressed((ToolButton) v);
            processToolButtonClick(v);
        }

        // The search button passes a new empty Bundle, so the list fragment opens with no
        // arguments, unlike friendClick, which passes the chosen friend's bundle.
        private void processToolButtonClick(View v) {
            if (v.getId() == R.id.tool_bar_friends)
                fragmentController.setCurrentFragment(0);
            if (v.getId() == R.id.tool_bar_search)
                fragmentController.setCurrentFragment(1, new Bundle());
            if (v.getId() == R.id.tool_bar_load_list)
                fragmentController.setCurrentFragment(2);
            if (v.getId() == R.id.tool_bar_cached_list)
                fragmentController.setCurrentFragment(3);
        }
    };

    private FragmentMediator fragmentMediator = new FragmentMediator() {
        @Override
        public void friendClick(Bundle b) {
            fragmentController.setCurrentFragment(1, b);
        }

        @Override
        public void switchToLoadingList() {
            fragmentController.setCurrentFragment(2);
        }
    };

    /**
     * Opens the sliding player panel; onBackPressed hides it again.
     */
    public void switchToPlayer() {
        slidingView.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores -1 if no fragment has been set yet, which onCreate treats as "show the default
        // list".
        outState.putInt(CURRENT_ACTIVE_FRAGMENT, fragmentController.currentPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, but only the one tagged with PREFERENCES opens the settings
        // screen.
        if (item.getNumericShortcut() == PREFERENCES) {
            startActivity(new Intent(VKMuz.this, PreferenceActivity.class));
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Extension.getResource(this, R.string.settings)).setNumericShortcut(PREFERENCES);
        return true;
    }

    /**
     * Serves as the only path for fragment switches. It keeps the fragment list and the index of
     * the shown one, skips requests for the current index and keeps the tool bar in step.
     */
    public class FragmentController {
        private static final String LOG_TAG = "VKMuz.FragmentController";
        private ArrayList<Fragment> fragments;

        public FragmentController(ArrayList<Fragment> fragments) {
            this.fragments = fragments;
        }

        /**
         * -1 means no fragment shown yet, so the first setCurrentFragment call with any valid
         * index always goes through.
         */
        private int currentPosition = -1;

        public void setCurrentPosition(int pos) {
            currentPosition = pos;
        }

        /**
         * Moves only within bounds: with 4 fragments at position 1 it goes to 2, and at position 3
         * the check 4 > 4 fails and nothing happens.
         */
        public void goNextFragment() {
            if (fragments.size() > currentPosition + 1) {
                setCurrentFragment(currentPosition + 1);
            }
        }

        public void goPreviousFragment() {
            if (currentPosition > 0) {
                setCurrentFragment(currentPosition - 1);
            }
        }

        /**
         * An index outside 0 to 3 makes fragments.get throw. Repeating the current index is a
         * no-op.
         */
        public void setCurrentFragment(int position) {
            if (position != currentPosition) {
                if (bottomToolBarController != null)
                    bottomToolBarController.pressed(position);
                setFragment(fragments.get(position));
                currentPosition = position;
            }
        }

        /**
         * Unlike the one-argument form, this one also refuses a fragment that is added, visible,
         * resumed or being removed, so setArguments is called only on a fragment not attached to
         * the manager. If refused, the position stays unchanged.
         */
        public void setCurrentFragment(int position, Bundle bundle) {
            if (position != currentPosition) {
                Fragment fragment = fragments.get(position);
                Log.v(LOG_TAG, " " +fragment.isDetached() + " "+ fragment.isAdded() + " " + fragment.isHidden() + " " + fragment.isInLayout() + " " + fragment.isRemoving() + " " + fragment.isResumed() + " " +fragment.isVisible());
                // The bundle replaces the fragment's arguments, so the fragment reads the new
                // search or friend data when it is created.
                if (!fragment.isRemoving() && !fragment.isResumed()  && !fragment.isVisible()  && !fragment.isAdded()) {
                    fragment.setArguments(bundle);
                    setFragment(fragment);
                    currentPosition = position;
                }
            }
        }

        /**
         * replace removes whatever fragment is in the container before adding this one. The commit
         * is asynchronous, so the swap happens on a later main-thread pass.
         */
        private void setFragment(Fragment fragment) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(fragmentContainerId, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
            if (bottomToolBarController != null
                    && fragments.indexOf(fragment) > -1)
                bottomToolBarController.pressed(fragments.indexOf(fragment));
        }
    }

    /**
     * Holds the four buttons in the same order as the fragment list, so a fragment index selects
     * its button directly.
     */
    private class BottomToolBarController {
        private ArrayList<ToolButton> list = new ArrayList<ToolButton>();

        public BottomToolBarController(View v) {
            list.add((ToolButton) v.findViewById(R.id.tool_bar_friends));
            list.add((ToolButton) v.findViewById(R.id.tool_bar_search));
            list.add((ToolButton) v.findViewById(R.id.tool_bar_load_list));
            list.add((ToolButton) v.findViewById(R.id.tool_bar_cached_list));
        }

        /**
         * Unpresses every other button, then presses the given one, leaving exactly one
         * highlighted.
         */
        public void pressed(ToolButton button) {
            for (ToolButton b : list) {
                if (!b.equals(button))
                    b.setUnpressed();
            }
            button.setPressed();
        }

        /**
         * Presses the button at pos and unpresses the rest. A pos outside 0 to 3, such as -1,
         * leaves all buttons unpressed.
         */
        public void pressed(int pos) {
            for (int i = 0; i < list.size(); i++) {
                if (pos == i)
                    list.get(i).setPressed();
                else
                    list.get(i).setUnpressed();
            }
        }

    }
}
