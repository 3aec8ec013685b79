/*
 * Applies the audio service's broadcasts to an Audio25665 screen. State changes reset or refresh
 * the seek bar, time label, play and pause buttons and label blinking. Position changes move the
 * seek bar, and title or error broadcasts set the track title. Every broadcast is dropped while
 * the service plays some other playlist, and after a state change the list rows are redrawn.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio25665$AudioServiceReceiver extends BroadcastReceiver {
	final Audio25665 activity;

	public Audio25665$AudioServiceReceiver(Audio25665 activity) {
		super();
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingPlaylist is false before the service connects or while it holds another
		// playlist, so the screen never shows progress or titles belonging to a different list.
		if (!activity.isPlayingPlaylist()) {
			return;
		}
		if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
			String playerState = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
			int playerType = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE",0);
			// The STATE extra must be the name of a PlayerState constant; valueOf throws on a
			// missing or unknown name.
			switch (PlayerState.valueOf(playerState)) {
			case Playing:
				activity.updateSeekBar();
				activity.updatePlayPauseButtons(true);
				if (activity.progressTicker != null
						&& activity.currentTimeView != null) {
					activity.progressTicker.stopBlinking();
					activity.currentTimeView.setVisibility(View.VISIBLE);
				}
				break;
			case Paused:
				activity.updatePlayPauseButtons(false);
				// Paused starts the time label blinking. Playing, Stopped and Preparing stop it
				// and force the label visible, so it is not left hidden in the middle of a blink.
				if (activity.progressTicker != null) {
					activity.progressTicker.startBlinking();
				}
				break;
			case Stopped:
				if (activity.seekBar == null) {
					activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
				}
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTime("0:00");
				activity.updatePlayPauseButtons(false);
				if (activity.progressTicker != null
						&& activity.currentTimeView != null) {
					activity.progressTicker.stopBlinking();
					activity.currentTimeView.setVisibility(View.VISIBLE);
				}
				// Stopping blanks the title, except when it already reads the no_track text.
				if (activity.statusText != null
						&& !activity.statusText.equals(activity
								.getString(R.string.no_track))) {
					activity.setTrackTitle("");
				}
				break;
			case Preparing:
				if (activity.audioService != null) {
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}
				activity.updatePlayPauseButtons(true);
				if (activity.progressTicker != null
						&& activity.currentTimeView != null) {
					activity.progressTicker.stopBlinking();
					activity.currentTimeView.setVisibility(View.VISIBLE);
				}
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTime("0:00");
				break;
			default:
				break;
			}
			// Rows are redrawn for any state, so each one is rebuilt against the new player state.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED"
				.equals(action)) {
			if (activity.seekBar != null) {
				int seekPosition = intent
						.getIntExtra(
								"fr.NortaLia.Quran.Audio.extra.SEEK_POSITION",
								0);
				activity.seekBar.setProgress(seekPosition);
				activity.setCurrentTime(TimeFormatter.format(seekPosition));
			}
		} else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			String nowPlaying = intent
					.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
			// An empty or missing text falls back to no_track. A non-empty text is blanked while
			// the service is stopped and the current title is something other than no_track.
			if (nowPlaying == null || nowPlaying.length() == 0) {
				nowPlaying = activity.getString(R.string.no_track);
			}
			else if (activity.audioService != null
					&& activity.audioService.getState() == PlayerState.Stopped) {
				if (activity.statusText != null
						&& !activity.statusText.equals(activity
								.getString(R.string.no_track))) {
					nowPlaying = "";
				}
			}
			activity.setTrackTitle(nowPlaying);
		} else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED"
				.equals(action)) {
			// Nothing to do when the track changes.
		} else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
			String errorMessage = intent
					.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
			if (errorMessage != null) {
				activity.setTrackTitle(errorMessage);
			}
		}
	}
}
