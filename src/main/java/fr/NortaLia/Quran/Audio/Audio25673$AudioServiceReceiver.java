/*
 * Updates the player screen from the playback service's broadcasts. State changes drive the seek
 * bar, the play and pause buttons, the time label and the track title. Position broadcasts move
 * the seek bar, and now-playing and error broadcasts set the title text. The receiver keeps the
 * screen it was built with and calls straight into that screen's package-level fields and methods.
 * onStart registers it and onStop unregisters it.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio25673$AudioServiceReceiver extends BroadcastReceiver {
	final Audio25673 activity;

	public Audio25673$AudioServiceReceiver(Audio25673 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every broadcast is dropped unless the service holds this screen's playlist, and that
		// test is also false before the service connects.
		if (activity.isPlayingPlaylist()) {
			if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
				intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlayerState constant; valueOf throws for
				// any other string.
				switch (PlayerState.valueOf(state)) {
					case Stopped:
					{
				    	activity.resetSeekBar();
				    	activity.updatePlayPauseButtons(false);
				    	activity.showCurrentTime();
				    	// On stop a real track title is blanked, while a null status or the
				    	// no_track message stays on screen.
				    	if ((activity.statusText == null) || activity.statusText.equals(activity.getString(R.string.no_track))) {
				    	} else {
					    	activity.setTrackTitle("");
				    	}
						break;
					}
					case Paused:
				    	activity.updatePlayPauseButtons(false);
				    	activity.blinkCurrentTime();
						break;
					case Playing:
				    	activity.updateSeekBar();
				    	activity.updatePlayPauseButtons(true);
				    	activity.showCurrentTime();
						break;
					case Preparing:
				    	if (activity.audioService != null) {
				    		activity.setTrackTitle(activity.audioService.getNowPlayingText());
				    	}
				    	activity.updatePlayPauseButtons(true);
				    	activity.showCurrentTime();
				    	if (activity.seekBar != null) {
				    		activity.seekBar.setProgress(0);
				    	}
                    	activity.setCurrentTimeText("0:00");
						break;
				}
        		// Rows are redrawn after each state change so the list reflects the new state.
        		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int pos = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
                	activity.seekBar.setProgress(pos);
                	activity.setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio25673 a = activity;
		    	
		        String nowPlayingText = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
		        // An empty or missing text becomes the no_track message. A real text that arrives
		        // while the service is stopped and a title is already shown is replaced by an
		        // empty title.
		        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
		        	nowPlayingText = a.getString(R.string.no_track);
		        } else if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped) &&
		        		(activity.statusText != null) && !activity.statusText.equals(a.getString(R.string.no_track))) {
		        	nowPlayingText = "";
		        }
		    	activity.setTrackTitle(nowPlayingText);
			} else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
				if (msg != null) {
			    	activity.setTrackTitle(msg);
				}
			}
		}
	}
}
