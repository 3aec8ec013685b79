/*
 * Turns the playback service's broadcasts into updates of one Audio28055 screen. State changes
 * drive the play/pause buttons, seek bar, blinking time label and title. Position changes move the
 * seek bar, and text changes and errors set the title. The receiver keeps the activity given at
 * construction and works on its package-visible fields and methods directly. onStart registers it
 * and onStop unregisters it, so updates arrive only while the screen is started.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio28055$AudioServiceReceiver extends BroadcastReceiver {
	final Audio28055 activity;

	public Audio28055$AudioServiceReceiver(Audio28055 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		final Audio28055 theActivity = this.activity;
		// Every broadcast is ignored unless the service is playing this activity's playlist.
		// Playback of another list therefore leaves this screen unchanged.
		boolean playlistPlaying = theActivity.isPlayingPlaylist();

		if (playlistPlaying) {
			if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
				intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException when its name matches no constant.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
					case Playing :
						// updateSeekBar reads duration and position from the service again, and
						// while the service reports playing it schedules the next one-second
						// update.
						theActivity.updateSeekBar();
						theActivity.updatePlayPauseButtons(true);
						if (theActivity.progressTicker != null
								&& theActivity.blinkView != null) {
							// Once blinking stops the label is set VISIBLE explicitly. blinkView
							// is the same time_current view that setCurrentTime writes to.
							theActivity.progressTicker.stopBlinking();
							theActivity.blinkView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing :
						if (theActivity.playerService != null) {
							// The title is fetched from the service, since this branch reads no
							// title from the intent.
							theActivity.setTrackTitle(theActivity.playerService
									.getNowPlayingText());
						}
						theActivity.updatePlayPauseButtons(true);
						if (theActivity.progressTicker != null
								&& theActivity.blinkView != null) {
							theActivity.progressTicker.stopBlinking();
							theActivity.blinkView.setVisibility(View.VISIBLE);
						}
						if (theActivity.progressBar != null) {
							// Preparing resets the bar and the label to zero for the track being
							// prepared.
							theActivity.progressBar.setProgress(0);
						}
						theActivity.setCurrentTime("0:00");
						break;
					case Paused :
						theActivity.updatePlayPauseButtons(false);
						if (theActivity.progressTicker != null) {
							theActivity.progressTicker.startBlinking();
						}
						break;
					case Stopped :
						// progressBar is null after onStop or before updateSeekBar has run, so
						// Stopped looks it up rather than skipping the reset as the other branches
						// do.
						if (theActivity.progressBar == null) {
							theActivity.progressBar = (SeekBar) theActivity
									.findViewById(R.id.seekbar);
						}
						if (theActivity.progressBar != null) {
							theActivity.progressBar.setProgress(0);
						}
						theActivity.setCurrentTime("0:00");

						theActivity.updatePlayPauseButtons(false);
						if (theActivity.progressTicker != null
								&& theActivity.blinkView != null) {
							theActivity.progressTicker.stopBlinking();
							theActivity.blinkView.setVisibility(View.VISIBLE);
						}
						// Clears the title when playback stops, unless it already shows the
						// no_track placeholder.
						if (theActivity.statusText != null && !theActivity.statusText
								.equals(theActivity.getString(R.string.no_track))) {
							theActivity.setTrackTitle("");
						}
						break;
				}

				// Redrawn after every state change so the list rows reflect the new state.
				BaseAdapter adapter = (BaseAdapter) theActivity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
				// With no bar, the whole branch is skipped, so the time label is not updated
				// either.
				if (theActivity.progressBar != null) {
					// The position is applied directly as progress, on the same scale as the
					// maximum that updateSeekBar sets from getDuration. A missing extra gives 0.
					int position = intent.getIntExtra(
							"fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
					theActivity.progressBar.setProgress(position);
					theActivity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, any
				// text other than the placeholder is replaced with an empty title.
				if (msg == null || msg.length() == 0) {
					msg = theActivity.getString(R.string.no_track);
				} else if (theActivity.playerService != null
						&& theActivity.playerService.getState() == PlayerState.Stopped
						&& theActivity.statusText != null
						&& !theActivity.statusText.equals(theActivity
								.getString(R.string.no_track))) {
					msg = "";
				}
				theActivity.setTrackTitle(msg);
			} else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
				String errorMsg = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");

				// A missing message leaves the title unchanged. Any message present replaces it,
				// even an empty one.
				if (errorMsg != null) {
					theActivity.setTrackTitle(errorMsg);
				}
			}
		}
	}
}
