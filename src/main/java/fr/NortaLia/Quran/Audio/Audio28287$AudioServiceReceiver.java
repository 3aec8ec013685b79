/*
 * Relays audio-service broadcasts to the widgets of an Audio28287 activity, choosing the work by
 * the intent's action string. A state change drives the play/pause buttons, seek bar, elapsed
 * time, blinking and title. A position update moves the seek bar and time label, and now-playing
 * text or an error message replaces the title. Every branch reads and writes the activity's fields
 * directly (seekBar, progressAnimator, timeCurrent, statusText, audioService) and null-checks most
 * of them first. Actions not listed have no effect.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Ignores every broadcast unless the service holds the activity's playlist.
 */
public class Audio28287$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Used without a null check at the start of every broadcast, so the constructor must receive a
	 * non-null activity.
	 */
	final Audio28287 activity;

	public Audio28287$AudioServiceReceiver(final Audio28287 a) {
		super();
		activity = a;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		if (activity.isPlaylistPlaying()) {
			if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
				final String playerState = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
				intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException; an unknown name
				// throws IllegalArgumentException.
				final PlayerState state = PlayerState.valueOf(playerState);
				switch (state) {
				// Playing refreshes the seek bar. If both views exist, it also stops any blinking
				// left over from a pause and shows the time label again.
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.progressAnimator != null && activity.timeCurrent != null) {
						activity.progressAnimator.stopBlinking();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					break;
				// Paused is the only state that starts the time label blinking; Playing, Preparing
				// and Stopped all stop it.
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressAnimator != null) {
						activity.progressAnimator.startBlinking();
					}
					break;
				case Preparing:
					// Preparing takes the title from the service rather than the intent, then
					// resets the bar to 0 and the time to 0:00 before the track starts.
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					if (activity.progressAnimator != null && activity.timeCurrent != null) {
						activity.progressAnimator.stopBlinking();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop may have cleared the field, so it is looked up again here.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if (activity.progressAnimator != null && activity.timeCurrent != null) {
						activity.progressAnimator.stopBlinking();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it is not already the no_track placeholder,
					// so the placeholder survives a stop.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				// Other states leave the widgets as they are, but they still reach the list
				// refresh below.
				default:
					break;
				}
				
				// Rows are redrawn after every state change.
				final BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				// The cast requires a BaseAdapter; when there is no adapter, the redraw is
				// skipped.
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
				// While seekBar is null, the position is dropped and the time label is not updated
				// either.
				if (activity.seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					final int position = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					// The label is built from the same integer that set the bar, so the two always
					// show the same position.
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String statusText = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While stopped, real text becomes ""
				// unless the current title is already the placeholder.
				if (statusText == null || statusText.length() == 0) {
					statusText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null) {
						// For example, "Sura 2" arriving while stopped with the title "Sura 1"
						// becomes "". If the title is the no_track placeholder or null, "Sura 2"
						// is shown.
						if (activity.audioService.getState() == PlayerState.Stopped) {
							if (activity.statusText != null
									&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
								statusText = "";
							}
						}
					}
				}
				activity.setTrackTitle(statusText);
			} else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
				final String errorText = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
				// An error broadcast without the message extra leaves the current title in place.
				if (errorText != null) {
					activity.setTrackTitle(errorText);
				}
			}		
		}
	}
}
