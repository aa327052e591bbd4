/*
 * Connects a player view and a status-bar notification to AudioPlayer and a PlayListProvider. play
 * records the item and starts playback off the UI thread through PlayerStarter. Through a worker
 * that posts back to the handler, it then shows a placeholder cover, refreshes title, artist and
 * download button, requests the real cover and posts the notification. AudioPlayer's completion
 * callback lands in onCompletion and advances the playlist. The view can be attached or detached
 * through setPlayerView, and deferred tasks compare currentItem with their own item so work for a
 * replaced track is dropped.
 */
package valreria.vkmusic.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import valreria.vkmusic.MuzApplication;
import valreria.vkmusic.R;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.downloading.DownloadInformer;
import valreria.vkmusic.downloading.DownloadQueue;
import valreria.vkmusic.lastfm.LastfmAPI;
import valreria.vkmusic.lastfm.cover.CoverManager;
import valreria.vkmusic.thread.BackgroundTasksExecutor;
import valreria.vkmusic.thread.UtilPriorityWorker;
import valreria.vkmusic.view.PlayerControls;

import com.perm.kate.api.Audio;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PlayerDelegate implements MediaPlayer.OnCompletionListener
{
    private static final String LOG_TAG = "PlayerDelegate";
    /**
     * Fixed id, so each notify replaces the previous player notification.
     */
    public static final int NOTIFICATION_ID = 123;
    private View playerView;
    private TextView audioTitle;
    private TextView audioSinger;
    private ImageView audioCover;
    private Button loadButton;
    /**
     * Listener registered for the current item's download; the previous one is unregistered on
     * every updateLoadButton.
     */
    private DownloadInformer informer;
    /**
     * Mirrored cover kept so updateUI can reapply it after a view is attached.
     */
    private Bitmap coverBitmap;
    private Lock playerLock = new ReentrantLock(); // serializes PlayerStarter runs

    /**
     * ID is the hashCode of the item the cover was requested for; the decoded file is applied on
     * the handler thread only if that item is still current, and the decoded bitmap is recycled
     * after mirroring.
     */
    private final LastfmAPI.CoverLoadListener coverLoadListener = new LastfmAPI.CoverLoadListener()
    {
        @Override
        public void onCoverLoaded(final String path, final int ID)
        {
            Log.v(LOG_TAG, "onCoverLoaded " + path);
            handler.post(new Runnable()
            {
                public void run()
                {
                    if((currentItem!=null && ID == currentItem.hashCode()))
                    {
                        Bitmap b = BitmapFactory.decodeFile(path);
                        if(b != null)
                            setCover(b, true);
                    }
                }
            });
        }

        @Override
        public void onCoverLoadError(String errMessage)
        {
            Log.v(LOG_TAG, "onCoverLoadError " + errMessage);
        }
    };
    private PlayerInfoProvider infoProvider;
    private Handler handler;
    private PlayListProvider playListProvider;
    private PlayerAudioItem currentItem;

    /**
     * Runs AudioPlayer's steps in the order they need: reset for a fresh MediaPlayer, then the
     * data source, a blocking prepare, and start. The lock keeps steps from two rapid play calls
     * from interleaving on the shared player, and it is released even if a step throws.
     */
    private class PlayerStarter implements Runnable
    {
        private final PlayerAudioItem audio;

        public PlayerStarter(PlayerAudioItem audio)
        {
            this.audio = audio;
        }

        public void run()
        {
            playerLock.lock();
            try
            {
                AudioPlayer.getInstance().reset();
                AudioPlayer.getInstance().setDataSource(audio.getDataSource());
                AudioPlayer.getInstance().prepare();
                AudioPlayer.getInstance().start();
            }
            finally
            {
                playerLock.unlock();
            }
        }
    }


    /**
     * Runs on the handler thread; does nothing before the first play or while no view is attached.
     */
    private Runnable updateUI = new Runnable()
    {
        @Override
        public void run()
        {
            if(infoProvider != null)
            {
                if(canTouchUI())
                {
                    audioTitle.setText(infoProvider.getTitle());
                    audioSinger.setText(infoProvider.getArtist());
                    audioCover.setImageBitmap(coverBitmap);
                }

            }
        }
    };

    private boolean canTouchUI()
    {
        return playerView != null;
    }

    /**
     * AudioPlayer keeps a single completion listener, so the most recently constructed delegate
     * receives completions.
     */
    public PlayerDelegate()
    {
        AudioPlayer.getInstance().setCompletionListener(this);
    }

    /**
     * Text is blank before the first play. Tapping opens VKMuz over its parent stack with a bundle
     * marking the player visible; request code 0 with FLAG_UPDATE_CURRENT updates the same pending
     * intent each time.
     */
    private Notification getNotification()
    {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MuzApplication.getInstance())
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(infoProvider == null ? "" : infoProvider.getArtist())
                .setContentText(infoProvider == null ? "" : infoProvider.getTitle());
        Intent resultIntent = new Intent(MuzApplication.getInstance(), VKMuz.class);
        Bundle b = new Bundle();
        b.putString("playervisible","true");
        resultIntent.putExtra("bundle", b);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MuzApplication.getInstance());
        stackBuilder.addParentStack(VKMuz.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        return mBuilder.build();
    }

    public boolean isPlaying()
    {
        return AudioPlayer.getInstance().isPlaying();
    }

    private void notificate(Notification notification)
    {
        NotificationManager mNotificationManager =
                (NotificationManager) MuzApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The assignment replaces any flags the builder set; with this flag the notification
        // survives the clear-all action.
        notification.flags = Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // At the last item playNext does nothing, so playback stops there.
        playNext();
    }

    public void play(final PlayerAudioItem audio)
    {
        // Set before any background work so the check below and the cover listener see the new
        // item.
        currentItem = audio;
        infoProvider = audio;
        // Playback runs on a background executor because prepare blocks.
        BackgroundTasksExecutor.getInstance().execute(new PlayerStarter(audio));
        UtilPriorityWorker.getInstance().execute(new Runnable()
        {
            public void run()
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Skips the UI refresh if another play call has replaced the item in the
                        // meantime.
                        if(currentItem == audio)
                        {
                            // remove is false because the shared placeholder must not be recycled.
                            setCover(MuzApplication.getInstance().noCoverBitmap, false);
                            updateUI();
                            updateLoadButton();
                            // The hashCode travels as ID and is matched in coverLoadListener.
                            CoverManager.getInstance().loadCover(audio, coverLoadListener, audio.hashCode());
                            notificate(getNotification());
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing without a playlist or at its end; playPrevious does the same at the start.
     */
    public void playNext()
    {
        if(playListProvider != null)
            if(!playListProvider.isLast())
                play(playListProvider.nextItem());
    }

    public void playPrevious()
    {
        if(playListProvider != null)
            if(!playListProvider.isFirst())
                play(playListProvider.previousItem());
    }

    /**
     * When remove is true the input is recycled after mirroring; if mirroring can't allocate, the
     * input itself is kept and not recycled.
     */
    private void setCover(Bitmap cover, boolean remove)
    {
        coverBitmap = ImageEffect.getMirrored(cover, remove);
        if(canTouchUI())
            audioCover.setImageBitmap(coverBitmap);
    }

    /**
     * A null view detaches: widget references are cleared so UI code skips them, while the handler
     * is still replaced. With a view, the controls get this delegate and the current state is
     * redrawn.
     */
    public void setPlayerView(View v, Handler handler)
    {
        playerView = v;
        this.handler = handler;
        if(v != null)
        {
            AudioPlayer.getInstance().setPlayerControls((PlayerControls) v.findViewById(R.id.play_audio_controls), handler, this);
            audioTitle = (TextView) v.findViewById(R.id.play_audio_title);
            audioSinger = (TextView) v.findViewById(R.id.play_audio_singer);
            audioCover = (ImageView) v.findViewById(R.id.play_audio_cover);
            loadButton = (Button) v.findViewById(R.id.player_load);
            updateUI();
            updateLoadButton();
        }
        else
        {
            audioTitle = null;
            audioSinger = null;
            audioCover = null;
            loadButton = null;
        }
    }

    public void setPlayListProvider(PlayListProvider provider)
    {
        playListProvider = provider;
    }

    public void showNotification()
    {
        notificate(getNotification());
    }

    /**
     * Chooses between three button states. Cached items show the downloaded label with no click
     * action. Others show download, and a click registers the informer, queues the item, and
     * switches to the downloading label with its click action removed. Any earlier informer is
     * removed first so only one listens.
     */
    private void updateLoadButton()
    {
        if(canTouchUI() && loadButton != null && currentItem != null)
        {
            if(informer != null) DownloadQueue.getInstance().removeUIInformer(informer);
            if(!currentItem.isCached())
            {
                loadButton.setText(Extension.getResource(MuzApplication.getInstance(), R.string.download));
                informer = new DownloadInformer()
                {
                    public void updateUIInfo(Audio audio, int loaded)
                    {
                    }

                    public void downloadAdd(Audio audio)
                    {
                    }

                    public void downloadEnd(Audio a)
                    {
                        if(currentItem != null)
                        {
                            // Matches the finished download by artist and title, since the
                            // callback gives an Audio rather than the item.
                            if(currentItem.getArtist().equals(a.artist) && currentItem.getTitle().equals(a.title))
                            {
                                DownloadQueue.getInstance().removeUIInformer(this);
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        // A download that failed or was removed offers the
                                        // button again.
                                        updateLoadButton();
                                    }
                                });
                            }
                        }
                    }

                    public void cancelledAll()
                    {
                    }
                };
                loadButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0)
                    {
                        // The informer is registered only once a download is requested from this
                        // button.
                        DownloadQueue.getInstance().addUIInformer(informer);
                        currentItem.addToQueue();
                        if(loadButton != null)
                        {
                            loadButton.setText(Extension.getResource(MuzApplication.getInstance(), R.string.downloading));
                            loadButton.setOnClickListener(null);
                        }
                    }
                });
            }
            else
            {
                loadButton.setText(Extension.getResource(MuzApplication.getInstance(), R.string.downloadedbutton));
                loadButton.setOnClickListener(null);
            }
        }
    }

    /**
     * No-op until setPlayerView has supplied a handler.
     */
    private void updateUI()
    {
        if(handler != null) handler.post(updateUI);
    }


}
