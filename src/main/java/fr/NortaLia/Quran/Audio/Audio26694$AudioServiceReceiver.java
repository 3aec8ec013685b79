/*
 * Keeps the list screen in step with the playback service through its broadcasts. A state change
 * updates the play and pause buttons, the seek bar, the paused-time blinking and the title, then
 * redraws the rows. A position change moves the seek bar and the time label. A text change or an
 * error sets the title. Every broadcast is dropped unless the screen's playlist is the one the
 * service is playing. The screen registers this receiver in onStart and unregisters it in onStop,
 * so it acts only while the screen is started.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio26694$AudioServiceReceiver extends BroadcastReceiver {
	final Audio26694 activity;
	
	public Audio26694$AudioServiceReceiver(Audio26694 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked first so that playback of another list never alters this screen's controls or
		// title.
		if (this.activity.isPlayingPlaylist()) {
			if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
				intent.getIntExtra(
						"fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE",
						0);
				// valueOf throws if the state extra is missing or is not a PlayerState name.
				switch (PlayerState.valueOf(state)) {
				// A new track is loading: the title comes from the service, the pause button
				// shows, and the seek bar and time start again from zero.
				case Preparing:
					if (this.activity.audioService != null) {
						this.activity.setTrackTitle(this.activity.audioService
								.getNowPlayingText());
					}
					this.activity.updatePlayPauseButtons(true);
					Audio26694.stopTimeBlink(this.activity);
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setCurrentTimeText("0:00");
					break;
				case Stopped:
					Audio26694.resetSeekBar(this.activity);
					this.activity.updatePlayPauseButtons(false);
					Audio26694.stopTimeBlink(this.activity);
					// When playback stops, the title is cleared unless it already shows the
					// no-track text, which is kept as it is.
					if (this.activity.statusText != null
							&& !this.activity.statusText
									.equals(this.activity
											.getString(R.string.no_track))) {
						this.activity.setTrackTitle("");
					}
					break;
				case Playing:
					this.activity.updateSeekBar();
					this.activity.updatePlayPauseButtons(true);
					Audio26694.stopTimeBlink(this.activity);
					break;
				case Paused:
					this.activity.updatePlayPauseButtons(false);
					Audio26694.startTimeBlink(this.activity);
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change so the current row's display
				// follows the player.
				BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (this.activity.seekBar != null) {
					int position = intent
							.getIntExtra(
									"fr.NortaLia.Quran.Audio.extra.SEEK_POSITION",
									0);
					this.activity.seekBar.setProgress(position);
					this.activity
							.setCurrentTimeText(Audio26694
									.formatTime(position));
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string. Otherwise, while the service
				// is stopped and the title holds something other than no-track, the title is
				// cleared instead of showing the new text.
				if (text == null || text.length() == 0) {
					text = this.activity.getString(R.string.no_track);
				} else if (this.activity.audioService != null
						&& this.activity.audioService.getState() == PlayerState.Stopped
						&& this.activity.statusText != null
						&& !this.activity.statusText
								.equals(this.activity
										.getString(R.string.no_track))) {
					text = "";
				}
				this.activity.setTrackTitle(text);
			} else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
				String errorText = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title as it was.
				if (errorText != null) {
					this.activity.setTrackTitle(errorText);
				}
			}
		}
	}
}
