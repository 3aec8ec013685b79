/*
 * Mirrors playback service broadcasts onto the audio screen, but only while the screen's playlist
 * is the one the service is playing. A state change sets the play/pause buttons, the blinking
 * current-time label and the seek bar, then redraws the list rows. A position tick moves the seek
 * bar and time label. A text change or an error replaces the track title. The receiver writes
 * straight into the activity's package-private fields, so it relies on the activity's lazy view
 * lookups.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio26909$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Screen whose fields and helpers every branch reads and updates, fixed at construction.
	 */
	final Audio26909 activity;
	
	public Audio26909$AudioServiceReceiver(Audio26909 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Broadcasts are ignored while the service plays a different playlist, or while either the
		// service or the playlist is missing, so another screen's playback never shows here.
		if (activity.isPlayingPlaylist())
		{
			if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action))
			{
	    		String stateValue = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
	    		intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
	    		// Enum.valueOf throws on a null or unknown name, so the service must always send a
	    		// valid PlayerState name in this extra.
	    		PlayerState state = PlayerState.valueOf(stateValue);
	    		switch (state)
	    		{
	    			// A new track is loading: show its title, show the pause button, stop any
	    			// blink left over from a pause and rewind the progress display.
	    			case Preparing:
	    			{
	    				if (activity.audioService != null)
	    				{
	    					activity.setTrackTitle(activity.audioService.getNowPlayingText());
	    				}
		            	activity.updatePlayPauseButtons(true);
						
						// The blink may have hidden the label, so it is forced visible again after
						// the blinking stops.
						if (activity.progressTicker != null && activity.timeCurrent != null)
						{
							activity.progressTicker.stopBlinking();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null)
						{
			            	activity.seekBar.setProgress(0);
						}
		    			activity.setCurrentTime("0:00");
	    				break;
	    			}
	    			// Playback ended: the progress display goes back to zero and the play button
	    			// returns.
	    			case Stopped:
	    			{
	    				// onStop clears the cached seek bar, so it is looked up again here.
	    				if (activity.seekBar == null)
	    				{
	    					activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
	    				}
	    				if (activity.seekBar != null)
	    				{
	    					activity.seekBar.setProgress(0);
	    				}
		    			activity.setCurrentTime("0:00");
		            	activity.updatePlayPauseButtons(false);
						if (activity.progressTicker != null && activity.timeCurrent != null)
						{
							activity.progressTicker.stopBlinking();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
	
						// The title is cleared only when it is not already the "no track" text, so
						// that placeholder stays on screen once it is shown.
						if (activity.statusText != null &&
						    activity.statusText.equals(activity.getString(R.string.no_track)) == false)
						{
							activity.setTrackTitle("");
						}
	    				break;
	    			}
	    			// While paused the current-time label blinks until a later state stops it.
	    			case Paused:
	    			{
		            	activity.updatePlayPauseButtons(false);
						if (activity.progressTicker != null)
						{
							activity.progressTicker.startBlinking();
						}
	    				break;
	    			}
	    			// updateSeekBar reloads duration and position and schedules the next progress
	    			// tick while playing.
	    			case Playing:
	    			{
	            		activity.updateSeekBar();
		            	activity.updatePlayPauseButtons(true);
						if (activity.progressTicker != null && activity.timeCurrent != null)
						{
							activity.progressTicker.stopBlinking();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
	    				break;
	    			}
	    		}
				// Rows show each track's play state, so every state change redraws them.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action))
	    	{
	            // Position ticks are dropped while no seek bar is cached; the next updateSeekBar
	            // call picks the position up again.
	            if (activity.seekBar != null)
	            {
		    		// The same value drives the bar and the label, e.g. 75000 goes to both
		    		// setProgress and TimeFormatter.
		    		int seekPosition = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
	            	activity.seekBar.setProgress(seekPosition);
	            	String positionString = TimeFormatter.format(seekPosition);
	    			activity.setCurrentTime(positionString);
	            }
	    	}
			else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
	    		String nowPlayingText = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
	    		// An empty or missing text shows the "no track" string. A non-empty text sent
	    		// while the service is stopped is blanked, unless the title already reads "no
	    		// track".
	    		if (nowPlayingText == null || nowPlayingText.length() == 0)
	    		{
	    			nowPlayingText = activity.getString(R.string.no_track);
	    		}
	    		else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped)
	    		{
					if (activity.statusText != null &&
					    activity.statusText.equals(activity.getString(R.string.no_track)) == false)
					{
						nowPlayingText = "";
					}
	    		}
				activity.setTrackTitle(nowPlayingText);
	    	}
			else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    		// nothing to update on a track change
	    	}
			else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action))
	    	{
	    		// An error without a message leaves the title as it was.
	    		String message = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
	    		if (message != null)
	    		{
					activity.setTrackTitle(message);
	    		}
	    	}
		}
	}
}
