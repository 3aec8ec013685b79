/*
 * Keeps the Audio28216 player controls in step with AudioService broadcasts. State changes update
 * the seek bar, time label, play/pause buttons, blinking and title. Position changes move the seek
 * bar, and now-playing or error text becomes the title. Every action is ignored unless the owner
 * reports that its playlist is the one playing. The fields used here, such as progressBar,
 * progressTicker and statusText, belong to the activity and are read and changed directly.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the controls from AudioService broadcasts. It is registered in onStart and unregistered
 * in onStop.
 */
public class Audio28216$AudioServiceReceiver
	extends
	BroadcastReceiver
{
	final Audio28216 owner;
	
	public Audio28216$AudioServiceReceiver(Audio28216 owner)
	{
		super();
		this.owner = owner;
	}
	
	/**
	 * @see BroadcastReceiver#onReceive(Context, Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Each branch compares a constant with the action, so a null action matches none of them.
		final String action = intent.getAction();
		
		// Only deal with broadcasts from the current audio player
		
		if(owner.isPlayingPlaylist())
		{
			if("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action))
			{
				// The extra holds an enum constant name; for example "Paused" maps to
				// PlayerState.Paused.
				final String playerStateName =
					intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				switch(PlayerState.valueOf(playerStateName))
				{
					case Stopped:
					{
						// Stopped looks the seek bar up itself when it is not yet cached, so the
						// reset to 0 still happens; the other states use only a bar that is
						// already cached.
						if(owner.progressBar == null)
						{
							owner.progressBar =
								(SeekBar) owner.findViewById(R.id.seekbar);
						}
						if(owner.progressBar != null)
						{
							owner.progressBar.setProgress(0);
						}
						owner.setCurrentTime("0:00");
						owner.updatePlayPauseButtons(false);
						// Blinking is stopped only when both the ticker and the view exist, and
						// the view is forced visible so it is not left hidden in the middle of a
						// blink.
						if(owner.progressTicker != null
							&& owner.blinkView != null)
						{
							owner.progressTicker.stopBlinking();
							owner.blinkView.setVisibility(View.VISIBLE);
						}
						// Restore status text
						if(owner.statusText != null
							&& !owner.statusText.equals(owner
								.getString(R.string.no_track)))
						{
							// Clears the title after a stop, but keeps the no_track text as it is.
							owner.setTrackTitle("");
						}
						break;
					}
					case Preparing:
					{
						// Set status text
						if(owner.audioService != null)
						{
							// Shows the service's now-playing text while the stream is being
							// prepared.
							owner.setTrackTitle(owner.audioService.getNowPlayingText());
						}
						// Passes true, as Playing does, so the buttons show playback from the
						// start of preparation.
						owner.updatePlayPauseButtons(true);
						if(owner.progressTicker != null
							&& owner.blinkView != null)
						{
							owner.progressTicker.stopBlinking();
							owner.blinkView.setVisibility(View.VISIBLE);
						}
						// Set the seek bar
						if(owner.progressBar != null)
						{
							owner.progressBar.setProgress(0);
						}
						owner.setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						// Playing re-reads the seek bar from the service instead of resetting it,
						// unlike Stopped and Preparing.
						owner.updateSeekBar();
						owner.updatePlayPauseButtons(true);
						if(owner.progressTicker != null
							&& owner.blinkView != null)
						{
							owner.progressTicker.stopBlinking();
							owner.blinkView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
					{
						owner.updatePlayPauseButtons(false);
						// Unlike the other states, blinkView is not checked here, and its
						// visibility is left to the ticker.
						if(owner.progressTicker != null)
						{
							// While paused, the current-time label blinks instead of advancing.
							owner.progressTicker.startBlinking();
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// Every state change redraws the rows so the playing-track markers stay current.
				BaseAdapter adapter =
					(BaseAdapter) owner.getListAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED"
				.equals(action))
			{
				// Position updates are dropped until updateSeekBar has found the seek bar.
				if(owner.progressBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0 and moves the bar to the start.
					final int currentPos =
						intent
							.getIntExtra(
								"fr.NortaLia.Quran.Audio.extra.SEEK_POSITION",
								0);
					owner.progressBar.setProgress(currentPos);
					owner.setCurrentTime(TimeFormatter.format(currentPos));
				}
			}
			else if("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action))
			{
				String statusText =
					intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text arriving while the player is stopped is
				// blanked, unless the title already shows no_track.
				if(statusText == null || statusText.length() == 0)
				{
					statusText = owner.getString(R.string.no_track);
				}
				else
				{
					if(owner.audioService != null)
					{
						if(owner.audioService.getState() == PlayerState.Stopped)
						{
							if(owner.statusText != null
								&& !owner.statusText.equals(owner
									.getString(R.string.no_track)))
							{
								statusText = "";
							}
						}
					}
				}
				owner.setTrackTitle(statusText);
			}
			else if("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title unchanged.
				final String errorText =
					intent
						.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
				if(errorText != null)
				{
					owner.setTrackTitle(errorText);
				}
			}
		}
	}
}
