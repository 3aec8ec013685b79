/*
 * Turns playback broadcasts from the audio service into updates on the audio list screen: play and
 * pause buttons, seek bar, time labels, the blinking paused label and the track title. It reaches
 * into the activity's package-visible fields and helpers directly, and finds views again when
 * onStop has cleared them. Every broadcast is ignored while the screen's playlist is not the one
 * the service is playing. After any state change it redraws the list so that row indicators follow
 * the player.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio25676$AudioServiceReceiver extends BroadcastReceiver {
	final Audio25676 activity;

	/**
	 * Holds the screen it updates; the activity creates one in onStart and unregisters it in
	 * onStop.
	 */
	public Audio25676$AudioServiceReceiver(Audio25676 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Gate for every action: while the service plays a different playlist, this screen is left
		// untouched.
		if (activity.isPlayingPlaylist()) {
			if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateStr = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");

				int playerType = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);

				// The state extra must be the name of a PlayerState constant; valueOf rejects any
				// other string.
				PlayerState state = PlayerState.valueOf(playerStateStr);

				switch (state) {
				// Preparing resets the bar and the current time to 0:00 before any position
				// broadcasts arrive.
				case Preparing: {
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);

					if (activity.progressTicker != null && activity.timeCurrentView != null) {
						activity.progressTicker.stopBlinking();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				}  // case Preparing

				case Stopped: {
					if (activity.seekBar == null) {
						// onStop nulls seekBar, so a stop that arrives after a restart finds the
						// view again before resetting it.
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");

					activity.updatePlayPauseButtons(false);

					// Stopped keeps the time label steady, as Preparing and Playing do; only Paused
					// makes it blink.
					if (activity.progressTicker != null && activity.timeCurrentView != null) {
						activity.progressTicker.stopBlinking();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					// Blanks the title unless it already shows the no-track text, so a stopped
					// player keeps that placeholder.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				}  // case Stopped

				case Playing: {
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);

					if (activity.progressTicker != null && activity.timeCurrentView != null) {
						activity.progressTicker.stopBlinking();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				}  // case Playing

				case Paused: {
					activity.updatePlayPauseButtons(false);

					if (activity.progressTicker != null) {
						activity.progressTicker.startBlinking();
					}
					break;
				}  // case Paused

				default:
					break;
				}  // switch (state)

				// Redraws the rows so that per-track state follows the new player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
				SeekBar seekBar = activity.seekBar;
				if (seekBar != null) {
					// The extra becomes the bar progress and, once formatted, the current time
					// label; a missing extra reads as 0.
					int position = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");

				// Null or empty text shows the no-track placeholder. When the service is stopped,
				// any other text is blanked unless the title already shows that placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				activity.setTrackTitle(nowPlayingText);
			} else if (!"fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)
					&& "fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here, since TRACK_CHANGED is excluded; a missing
				// message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}  // onReceive()
}
