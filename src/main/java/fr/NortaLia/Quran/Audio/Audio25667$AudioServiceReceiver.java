/*
 * Maps the audio service's broadcast actions onto Audio25667's views. State changes drive the
 * play/pause buttons, the seek bar, the clock's blinking and the title; position updates move the
 * seek bar and the clock; now-playing text and errors replace the title. Every branch sits behind
 * isPlayingPlaylist, and the action and extra keys are plain strings the sender must match
 * exactly.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Applies audio service broadcasts to the activity's controls. It is registered in onStart and
 * unregistered in onStop.
 */
public class Audio25667$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor; every handler reads and writes the activity's fields through
     * it.
     */
    final Audio25667 activity;
    
    public Audio25667$AudioServiceReceiver(Audio25667 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are compared with equals on constant strings, so a null action matches no
        // branch.
        final String action = intent.getAction();
        // Broadcasts are ignored unless the service holds this activity's playlist, so playback of
        // another playlist does not touch these controls.
        if (activity.isPlayingPlaylist()) {
            // Each branch tests one action string; an action that matches none, TRACK_CHANGED
            // included, does nothing.
            if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
                // Audio service state changed.
                final String stateStr = intent.getStringExtra(
                        "fr.NortaLia.Quran.Audio.extra.STATE");
                intent.getIntExtra(
                        "fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; valueOf throws on a missing or
                // unknown value.
                final PlayerState state =
                        PlayerState.valueOf(stateStr);
                
                // Any state other than the four handled falls to default and only leads to the
                // redraw below.
                switch (state) {
                // Preparing resets the seek bar and the clock to zero before playback reports a
                // position.
                case Preparing:
                    // Update the UI.
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    // The flag is true for Preparing and Playing and false for Paused and Stopped.
                    activity.updatePlayPauseButtons(true);
                        
                    // The ticker and the clock view must both exist, since the view is made
                    // visible right after blinking stops.
                    if (activity.progressTicker != null &&
                            activity.timeCurrentView != null) {
                        activity.progressTicker.stopBlinking();
                        activity.timeCurrentView.setVisibility(
                                View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    
                    // Set time current to 0:00.
                    activity.setCurrentTime("0:00");
                    
                    break;
                // Playing leaves the seek bar and the clock value alone and refreshes the rest
                // through updatePlaybackUi.
                case Playing:
                    // Update the UI.
                    activity.updatePlaybackUi();
                    activity.updatePlayPauseButtons(true);
                        
                    if (activity.progressTicker != null &&
                            activity.timeCurrentView != null) {
                        activity.progressTicker.stopBlinking();
                        activity.timeCurrentView.setVisibility(
                                View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Update the UI.
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTicker != null) {
                        // Paused only starts the blink; it does not touch the clock's visibility
                        // or the seek bar.
                        activity.progressTicker.startBlinking();
                    }
                    break;
                case Stopped:
                    // Reset the seek bar.
                    if (activity.seekBar == null) {
                        // onStop clears the seek bar field, so it is looked up again here.
                        activity.seekBar = (SeekBar)
                                activity.findViewById(R.id.seekbar);
                    }
                    // If the lookup also finds nothing, only the bar reset is skipped; the clock,
                    // buttons and title are still updated.
                    if (activity.seekBar != null) {
                        activity.seekBar.
                                setProgress(0);
                    }
                    
                    // Set time current to 0:00.
                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTicker != null &&
                            activity.timeCurrentView != null) {
                        activity.progressTicker.stopBlinking();
                        activity.timeCurrentView.setVisibility(
                                View.VISIBLE);
                    }
                        
                    // The title is cleared on stop unless it already shows the no_track
                    // placeholder.
                    if (activity.statusText != null &&
                            !activity.statusText.equals(
                            activity.getString(
                            R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state broadcast, whatever the state.
                BaseAdapter adapter = (BaseAdapter)
                        activity.getListAdapter();
                // A null adapter just skips the redraw.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
                // Audio service position changed.
                if (activity.seekBar != null) {
                    // A missing extra reads as 0, which moves the bar and the clock to the start.
                    int seekPosition = intent.getIntExtra(
                            "fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
                    // The bar and the label take the same value, and both are skipped when the
                    // seek bar field is null.
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing.
                String nowPlayingText = intent.getStringExtra(
                        "fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, real text is blanked
                // unless the title already shows that placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Example: while the service is Stopped and the title shows a track name, new
                    // text becomes "" so the stopped title stays blank; if the title already shows
                    // no_track, or the status text is null, the new text is applied.
                    if (activity.audioService != null &&
                            activity.audioService.getState() == PlayerState.Stopped &&
                            activity.statusText != null &&
                            !activity.statusText.equals(
                                activity.getString(R.string.no_track))) {
                        // Clear the text.
                        nowPlayingText = "";
                    }
                } else {
                    // Both null and empty text land here.
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlayingText);
            } else if (!"fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)
                    && "fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
                // Display the error message.
                final String error = intent.getStringExtra(
                        "fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title; TRACK_CHANGED broadcasts cause no
                // change here.
                if (error != null) {
                    // A later Preparing, Stopped or NOW_PLAYING_TEXT broadcast can overwrite this
                    // error text.
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
