/*
 * Hosts the playback bar: a seek bar, play, next and previous buttons, and two time labels,
 * inflated from a layout and tied to the player and delegate given through setPlayer. Play toggles
 * the player directly, while next and previous are handed to the delegate. Outside code pushes the
 * duration, the available amount and the position in milliseconds through the setSeekBar methods.
 * A user's drag is held back until release and then sent as a seek. After detach, UIWork turns
 * every update into a no-op and all views and references are dropped.
 */
package valreria.vkmusic.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import valreria.vkmusic.R;
import valreria.vkmusic.media.AudioPlayer;
import valreria.vkmusic.media.PlayerDelegate;

public class PlayerControls extends LinearLayout implements
        MediaPlayer.OnCompletionListener {

    private SeekBar       seekBar;
    private Button        playButton;
    private Button        nextButton;
    private Button        previousButton;
    private TextView      timeLast;
    private TextView      timeTo;
    private AudioPlayer   player;
    private PlayerDelegate delegate;

    /**
     * Cleared on detach; every UI update checks it because the view fields are nulled at that
     * point.
     */
    private volatile boolean UIWork = true;

    /**
     * False while the user drags the thumb, so position updates from playback do not move it under
     * the finger.
     */
    private volatile boolean canUpdateSeekBar = true;

    public PlayerControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayerControls(Context context) {
        super(context);
        init(context);
    }

    public void setPlayer(AudioPlayer player, PlayerDelegate delegate) {
        this.player = player;
        this.delegate = delegate;
        updateControlsState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (UIWork)
            playButton.setBackgroundResource(R.drawable.controlplay);
    }

    /**
     * Max is in milliseconds and the end label shows whole seconds, e.g. 245000 gives "4:05";
     * values at or below zero, or past the upper bound, show "0:00".
     */
    public void setSeekBarMax(int max) {
        if (UIWork) {
            seekBar.setMax(max);
            if (max > 0 && max < 2147483637) {
                timeTo.setText(getTimeFromSec(max / 1000));
            } else
                timeTo.setText("0:00");
        }
    }

    /**
     * Secondary progress marks how far the track is available; the seek bar listener keeps the
     * thumb from passing it.
     */
    public void setSeekBarAvailable(int available) {
        if (UIWork)
            seekBar.setSecondaryProgress(available);
    }

    public void setSeekBarProgress(int progress) {
        if (canUpdateSeekBar && UIWork) {
            seekBar.setProgress(progress);
            if (progress > 0 && progress < 536870911) {
                timeLast.setText(getTimeFromSec(progress / 1000));
            } else
                timeLast.setText("0:00");
        }
    }

    public void updateControlsState() {
        if (player != null)
            if (UIWork) {
                if (player.isPlaying())
                    playButton.setBackgroundResource(R.drawable.control_pause);
                else
                    playButton.setBackgroundResource(R.drawable.control_play);
            }
    }

    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.player_controls, this, true);
        seekBar = (SeekBar) v.findViewById(R.id.player_seek_bar);
        playButton = (Button) v.findViewById(R.id.player_play_button);
        nextButton = (Button) v.findViewById(R.id.player_next_button);
        previousButton = (Button) v.findViewById(R.id.player_previous_button);
        timeLast = (TextView) v.findViewById(R.id.player_time_last);
        timeTo = (TextView) v.findViewById(R.id.player_time_to);
        initControls();
    }

    protected void onDetachedFromWindow() {
        UIWork = false;
        seekBar = null;
        playButton = null;
        nextButton = null;
        previousButton = null;
        timeLast = null;
        timeTo = null;
        player = null;
        delegate = null;
        removeAllViews();
        removeAllViewsInLayout();
        super.onDetachedFromWindow();
    }

    private void initControls() {
        seekBar.setMax(0);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        playButton.setOnClickListener(buttonListener);
        previousButton.setOnClickListener(buttonListener);
        nextButton.setOnClickListener(buttonListener);
    }



    /**
     * Formats as minutes, a colon and two-digit seconds; minutes are not folded into hours, so
     * 3725 gives "62:05".
     */
    private String getTimeFromSec(int sec) {
        int seconds = sec % 60;
        int minutes = sec / 60;
        StringBuilder res = new StringBuilder();
        res.append(minutes);
        res.append(":");
        if (seconds < 10)
            res.append("0");
        res.append(seconds);
        return res.toString();
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == playButton.getId()) {
                // Without a player, each button does nothing; the delegate is expected to arrive
                // together with the player through setPlayer.
                if (player == null)
                    return;
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();

                // Refreshes the icon from the player's actual state after the toggle instead of
                // assuming it changed.
                updateControlsState();

            } else if (v.getId() == nextButton.getId()) {
                if (player == null)
                    return;
                delegate.playNext();
            } else if (v.getId() == previousButton.getId()) {
                if (player == null)
                    return;
                delegate.playPrevious();
            }

        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Last position the user dragged to, applied as a seek only when the drag ends.
        private int lastPosition;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            canUpdateSeekBar = true;

            // The seek waits for the player to report that it can be controlled; otherwise the
            // dragged position is dropped.
            if (player != null && player.canControl())
                player.seekTo(lastPosition);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            canUpdateSeekBar = false;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {

            // Clamps the thumb to the available part: with 30000 available, a drag to 45000 is set
            // back to 30000, which re-enters this callback with fromUser false.
            if (progress >= seekBar.getSecondaryProgress())
                seekBar.setProgress(seekBar.getSecondaryProgress());

            if (fromUser) {
                // Reads back the possibly clamped progress rather than the raw argument.
                lastPosition = seekBar.getProgress();
            }

        }
    };

}
