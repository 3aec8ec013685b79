/*
 * Turns the audio service's broadcasts into screen updates. The activity registers it in onStart
 * and removes it in onStop. Every action is dropped unless isPlayingPlaylist says the service
 * plays the displayed playlist. STATE_CHANGED sets buttons, blinking and the seek bar for each
 * PlayerState and then redraws the list. POSITION_CHANGED moves the seek bar and time.
 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title, and TRACK_CHANGED is accepted without
 * effect.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Keeps the activity in sync with the broadcasts of the audio service.
 */
public class Audio25655$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once by the constructor; every broadcast reads and writes the activity's package-private
	 * fields and methods through it.
	 */
	final Audio25655 activity;

	public Audio25655$AudioServiceReceiver(Audio25655 anActivity) {
		activity = anActivity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction();
		// Only react while the service is playing the displayed playlist.
		if(activity.isPlayingPlaylist()) {
			if("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
				PlayerState state;
				// The STATE extra must hold a PlayerState name. A missing or unknown value makes
				// valueOf throw.
				state = PlayerState.valueOf(intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE"));
				intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
				switch(state) {
				// Playing refreshes the seek bar and shows Pause with a steady time. Paused shows
				// Play and blinks the time. Preparing shows the coming title and resets progress.
				// Stopped resets the seek bar, and clears the title unless it already shows
				// no_track.
				case Playing:
					// updateSeekBar reads the position and duration from the service and posts its
					// next update while playing, so the bar starts moving again after a resume.
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;
				case Preparing:
					// Show the title of the track being prepared.
					if(activity.audioService != null) {
						// The title is read from the service, because only the STATE and
						// PLAYER_TYPE extras are read from this broadcast.
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if(activity.progressBar != null)
						activity.progressBar.setProgress(0);
					// Written directly in the same 0:00 form that resetSeekBar and updateSeekBar
					// use for a zero position.
					activity.setCurrentTime("0:00");
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					// statusText holds the last text given to setTrackTitle, so comparing it with
					// no_track keeps that placeholder on screen instead of blanking it.
					if(activity.statusText != null && !activity.statusText.equals(
							activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Update the list.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// Redrawn on every state change so the rows reflect the new player state.
				if(adapter != null) 
					adapter.notifyDataSetChanged();
			}
			else if("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar.
				if(activity.progressBar != null) {
					// Uses the same unit as the seek bar maximum, which updateSeekBar sets from
					// the service's duration. A missing extra gives 0.
					int position = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
					// The progress and the time label come from the same value, so they cannot
					// disagree.
					activity.progressBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Show the track title.
				String title = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track. A non-empty title is blanked while the service is
				// stopped, unless the current text is already no_track.
				if(title == null || title.length() == 0)  
					title = activity.getString(R.string.no_track);
				else {
					// Clear the title once the player has stopped.
					if(activity.audioService != null && 
						activity.audioService.getState() == 
							PlayerState.Stopped && 
								activity.statusText != null && !activity.statusText.equals(
								activity.getString(R.string.no_track)))
						title = "";
				}
				// Every path reaches here with a non-null title. Example: a null extra gives
				// no_track, while "X" with the service Stopped and statusText "Y" gives "".
				activity.setTrackTitle(title);
			}
			else if("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
				// Show the error message in place of the track title.
				String error = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
				if(error != null) {
					// A missing message leaves the current title untouched.
					activity.setTrackTitle(error);
				}
			}
		}
	}
	
}
