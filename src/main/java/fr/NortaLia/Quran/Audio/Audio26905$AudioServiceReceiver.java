/*
 * Mirrors the playback service's broadcasts onto the Audio26905 screen's controls, but only while
 * the service is playing that screen's own playlist. A state change becomes a PlayerState that
 * drives the play and pause buttons, the blinking time label, the seek bar and the title, and then
 * the list rows are redrawn. Position, now-playing text and error broadcasts each update one
 * control. The receiver writes the screen's package-private fields and calls its helpers directly;
 * the screen registers it in onStart and removes it in onStop.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio26905$AudioServiceReceiver extends BroadcastReceiver {
    
    /**
     * The screen that created and registered this receiver; every accepted broadcast is applied to
     * it.
     */
    final Audio26905 activity;
    
    public Audio26905$AudioServiceReceiver(
            final Audio26905 activity) {
        this.activity = activity;
    }
    

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        
        // A broadcast is dropped whole, errors and title changes included, when there is no
        // service, no playlist, or the service holds a different playlist.
        if (!activity.isPlayingCurrentPlaylist()) return;
        
        if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
            final String stateName = intent
                    .getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
            @SuppressWarnings("unused")
            final int type = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException when the extra names no PlayerState
            // constant, and NullPointerException when the extra is missing.
            final PlayerState pState = PlayerState.valueOf(stateName);
            switch (pState) {
                // Preparing shows the pause button, stops any blinking left from a pause, and
                // resets the seek bar and the time to zero for the new track.
                case Preparing:
                    if (activity.mAudioService != null) {
                        activity.setTrackTitle(activity.mAudioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    if (activity.mUpdateTimer != null
                            && activity.mCurrentTimeView != null) {
                        activity.mUpdateTimer.stopBlinking();
                        activity.mCurrentTimeView
                                .setVisibility(View.VISIBLE);
                    }
                    if (activity.mSeekBar != null) {
                        activity.mSeekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // onStop clears mSeekBar, so it is looked up again before it is reset.
                    if (activity.mSeekBar == null) {
                        activity.mSeekBar = (SeekBar) activity
                                .findViewById(R.id.seekbar);
                    }
                    if (activity.mSeekBar != null)
                        activity.mSeekBar.setProgress(0);
                    activity.setCurrentTimeText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.mUpdateTimer != null
                            && activity.mCurrentTimeView != null) {
                        activity.mUpdateTimer.stopBlinking();
                        activity.mCurrentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked only when it shows something other than the no-track
                    // text; a null title is left alone.
                    if (activity.mStatusText != null
                            && !activity.mStatusText.equals(activity
                                    .getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updateSeekBar reads the duration and position from the service and schedules
                    // the next progress tick.
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if (activity.mUpdateTimer != null
                            && activity.mCurrentTimeView != null) {
                        activity.mUpdateTimer.stopBlinking();
                        activity.mCurrentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    // A pause leaves the time label blinking until a later Preparing, Playing or
                    // Stopped state stops it.
                    if (activity.mUpdateTimer != null) {
                        activity.mUpdateTimer.startBlinking();
                    }
                    break;
                default:
                    break;
            }
            // Rows are redrawn after every state change, whichever state arrived.
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED"
                .equals(action)) {
            if (activity.mSeekBar != null) {
                final int seekPosition = intent.getIntExtra(
                        "fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
                // The one value serves as both the seek bar progress and the formatted time, so it
                // is in the same unit as the duration that updateSeekBar passes to setMax.
                activity.mSeekBar.setProgress(seekPosition);
                activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
        } else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
            String statusText = intent
                    .getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
            // An empty or missing text becomes the no-track string. A real text is replaced by an
            // empty title when the service is stopped and the title shows something other than
            // no-track. For example, a stopped service whose title still shows a track name ends
            // with a blank title.
            if (statusText == null || statusText.length() == 0) {
                statusText = activity.getString(R.string.no_track);
            } else {
                if (activity.mAudioService != null
                        && (activity.mAudioService.getState() == PlayerState.Stopped)
                        && (activity.mStatusText != null)
                        && !activity.mStatusText.equals(activity
                                .getString(R.string.no_track))) {
                    statusText = "";
                }
            }
            activity.setTrackTitle(statusText);
        } else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do
        } else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
            final String message = intent
                    .getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
            // Without a message the title stays as it was.
            if (message != null) {
                activity.setTrackTitle(message);
            }
        }
    }

}
