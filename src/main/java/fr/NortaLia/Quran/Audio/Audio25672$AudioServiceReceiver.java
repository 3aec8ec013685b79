/*
 * Updates the audio list screen from the playback service's broadcasts. It acts only while the
 * service is playing the screen's own playlist, so broadcasts about another playlist leave the
 * controls alone. A state change sets the title, the play/pause buttons, the seek bar and the
 * blinking time label. Position, now-playing text and error broadcasts each update one part of the
 * controls.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio25672$AudioServiceReceiver extends BroadcastReceiver {
	public Audio25672$AudioServiceReceiver(Audio25672 audio25672) {
		activity = audio25672;
	}

	final Audio25672 activity;

	@Override
    public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (activity.isPlayingPlaylist()) {
			if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
				intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws if the STATE extra is missing or is not a constant
				// name, because enum valueOf rejects both null and unknown names.
				switch (PlayerState.valueOf(state)) {
				// Preparing puts the shown position back at the start and marks the controls as
				// playing before any position for the new track arrives.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					// On stop the title is blanked, unless it already shows the no_track text.
					if((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
	                    activity.setTrackTitle("");
	                }
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;
				default:
					break;
				}
				// Every row is redrawn after any state change, whatever the new state is.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					final int position = intent.getIntExtra(
							"fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to no_track. Non-empty text is blanked instead
				// when the service is stopped and the title is not already no_track, which matches
				// the Stopped case above.
				if ((text != null) && (text.length() != 0)) {
					if((activity.audioService != null)
							&& (activity.audioService.getState() == PlayerState.Stopped)
							&& (activity.statusText != null)
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(text);
			} else if (!"fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)
					&& "fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch, and TRACK_CHANGED gets no handling. A
				// missing message leaves the title as it was.
				String description = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
				if (description != null) {
					activity.setTrackTitle(description);
				}
			}
		}
	}
}
