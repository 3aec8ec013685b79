/*
 * Updates the list screen's playback controls from the playback service's broadcasts, but only
 * while the screen's playlist is the one the service holds. STATE_CHANGED sets the seek bar, time
 * label, play/pause buttons and blinking ticker for the new state, then refreshes the list rows.
 * POSITION_CHANGED moves the seek bar and time label, and NOW_PLAYING_TEXT_CHANGED and ERROR set
 * the title line. It reads and writes the activity's package-level fields directly; the activity
 * creates and registers it in onStart and unregisters it in onStop.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives broadcasts from the audio playback service.
 */
public class Audio26665$AudioServiceReceiver extends BroadcastReceiver {

    /** Outer this activity. */
    final Audio26665 activity;

    /**
     * Every handler step goes through this activity reference.
     */
    public Audio26665$AudioServiceReceiver(final Audio26665 parentActivity) {
        super();
        this.activity = parentActivity;
    }

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A null or unknown action matches none of the constants below, so nothing happens.
		final String action = intent.getAction();

		// Handle playback/playlist related intents if the current service is playing back
		// the current playlist.
        if (activity.isPlaylistActive() == true)
        {
    		if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action))
    		{
    			// The state name must be a PlayerState constant: valueOf throws
    			// IllegalArgumentException on an unknown name and NullPointerException if the
    			// extra is missing.
    			final String playerStateString =
    					intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");

    			final int playerTypeValue =
    			    intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);

    			switch (PlayerState.valueOf(playerStateString)) {
	    			case Preparing:
	    			    // The service handle is null until the connection is made, so the title is
	    			    // taken from the service only when it is bound.
	    			    if (this.activity.audioService != null) {
    		                activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
	    			    }

	    			    // Show the pause button.
	                    activity.updatePlayPauseButtons(true);

	    				// Keep the time label steady.
	    				final ProgressTicker positionUpdater = activity.progressTicker;
	    				// Stopping the ticker before forcing VISIBLE keeps a pending blink from
	    				// hiding the label again.
	    				if (positionUpdater != null && activity.timeCurrent != null) {
	    					positionUpdater.stopBlinking();
	    					activity.timeCurrent.setVisibility(View.VISIBLE);
	    				}

	    				// Reset the seek bar progress.
	                    final SeekBar seekBar = activity.seekBar;
	    				if (seekBar != null) {
	    					// A track being prepared starts from zero, so any progress left from
	    					// the previous track is cleared.
	    					seekBar.setProgress(0);
	    				}

	    				// Reset the current time label.
	    				activity.setCurrentTimeText("0:00");
	    				break;

    				case Playing:
                        // updatePlaybackUi looks the seek bar up again, sets its maximum to the
                        // track duration, syncs position and total time, and schedules
                        // progressRunnable after 1000 ms while playing.
                        activity.updatePlaybackUi();

                        // Show the pause button.
                        activity.updatePlayPauseButtons(true);

                        // Keep the time label steady.
                        if (activity.progressTicker != null &&
                                activity.timeCurrent != null) {
                            activity.progressTicker.stopBlinking();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }

                        break;

	    			case Stopped:
                        if (activity.seekBar == null) {
                            // onStop clears seekBar, so it may need to be found again here before
                            // it is reset.
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        // Reset the time label.
                        activity.setCurrentTimeText("0:00");

                        // Show the play button.
                        activity.updatePlayPauseButtons(false);

                        // Keep the time label steady.
                        if (activity.progressTicker != null && activity.timeCurrent != null) {
                            activity.progressTicker.stopBlinking();

                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the "no track" string,
                        // which is then kept.
                        if ((activity.statusText != null) &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }

                        break;

		    		case Paused:
                        // Show the play button.
                        activity.updatePlayPauseButtons(false);

                        // Blink the time label.
                        if (activity.progressTicker != null) {
                            // The position is left as it was; only the label starts blinking to
                            // mark the pause.
                            activity.progressTicker.startBlinking();
                        }

                        break;

                    default:
                        break;

    			}

                // The list adapter needs to be refreshed in all cases to
                // update the checkmark.
                final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                // The adapter is absent until refreshListAdapter has run; when present, redrawing
                // the rows updates the current-track mark.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
    		} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
                final SeekBar seekBar = activity.seekBar;
                if (seekBar != null) {
                    // The bar and the label take the same value, the label formatted by
                    // TimeFormatter as in updatePlaybackUi.
                    final int seekPosition = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the "Now Playing" text description.
                String nowPlayingText = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to "no track"; otherwise, if the service is stopped and
                // the title isn't already "no track", the title is blanked, as in the Stopped
                // case.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null) &&
                        (activity.audioService.getState() == PlayerState.Stopped)) {
                    if ((activity.statusText != null) &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                activity.setTrackTitle(nowPlayingText);
            }
            else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changes need no handling here.
            }
            else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the current title in place.
                String errorMessage = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
	}
}
