/*
 * Turns the playback service's broadcasts into updates of the parent activity's controls. State
 * changes switch the play/pause buttons, the time blink and the seek bar. Position broadcasts move
 * the seek bar and the elapsed time, and text or error broadcasts replace the track title. Every
 * broadcast is ignored unless the activity's playlist is the one the service is playing. The
 * receiver reads the activity's package-private fields and static helpers directly, and the
 * activity registers it in onStart and unregisters it in onStop.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * A concrete receiver for playback state changes and other events published by the {@link AudioService}
 * using intents.
 */
public class Audio26663$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The parent activity.
	 */
	final Audio26663 activity;
	
	/**
	 * Constructor.
	 * 
	 * @param activity
	 *           The parent activity.
	 */
	public Audio26663$AudioServiceReceiver(Audio26663 activity) {
		super();
		// All work in onReceive goes through this reference, so it must point at the live activity
		// for as long as the receiver stays registered.
		this.activity = activity;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingPlaylist needs a connected service, a non-null screen playlist and a matching
		// service playlist, so broadcasts that arrive before the service connects are dropped.
		if (activity.isPlayingPlaylist()) {
			if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
				intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of a PlayerState constant; valueOf throws
				// on any other text, null included.
				PlayerState state = PlayerState.valueOf(stateText);
				switch (state) {
				case Preparing:
					// Preparing starts a new track: the title comes from the service, the pause
					// button shows, and the seek bar and elapsed time go back to zero.
					if (activity.audioService != null) { activity.setTrackTitle(activity.audioService.getNowPlayingText()); }
					
					Audio26663.showPlayPauseButtons(activity, true);
					Audio26663.stopTimeBlink(activity);
					if (activity.seekBar != null) { activity.seekBar.setProgress(0); }
					Audio26663.setTimeText(activity, "0:00");
					break;

				case Stopped:
					// Stopped clears the title unless it is the no-track text, so that message
					// stays on screen after a stop.
					Audio26663.resetSeekBar(activity);
					Audio26663.showPlayPauseButtons(activity, false);
					Audio26663.stopTimeBlink(activity);
					if ((activity.statusText != null)
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					// updateSeekBar reloads duration and position from the service and posts the
					// next progress update while the service is playing.
					activity.updateSeekBar();
					Audio26663.showPlayPauseButtons(activity, true);
					Audio26663.stopTimeBlink(activity);
					break;
						
				case Paused:
					Audio26663.showPlayPauseButtons(activity, false);
					// Paused shows the play button and makes the elapsed time blink until a later
					// Preparing, Stopped or Playing state stops it.
					Audio26663.startTimeBlink(activity);
					break;
					
				default:
					// Ignore other state changes
					break;
				}
				
				// Rows are redrawn after every state change, whatever the state, so the row
				// markers follow the player.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) { listAdapter.notifyDataSetChanged(); }
			} else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing position extra reads as 0 and moves the bar back to the start.
					int pos = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.SEEK_POSITION",
							0);
					activity.seekBar.setProgress(pos);
					Audio26663.setTimeText(activity, Audio26663.formatTime(pos));
				}
			} else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string. Otherwise, while the service
				// is stopped and the title is not the no-track string, the title is blanked to
				// match the Stopped branch.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null) {
					if (activity.audioService.getState() == PlayerState.Stopped) {
						if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				
				activity.setTrackTitle(text);
			} else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
				// An error with no message leaves the current title unchanged.
				if (error != null) {
					activity.setTrackTitle(error);
				}
			}
		}
	}

}
