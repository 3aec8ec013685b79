/*
 * Turns broadcasts from the playback service into updates on an Audio27230 screen. Every broadcast
 * is ignored unless isPlayingPlaylist holds, that is, unless the service is playing the screen's
 * own playlist. STATE_CHANGED switches on the player state to set the title, the play/pause
 * buttons, the blinking time label and the seek bar, and then redraws the list. POSITION_CHANGED
 * moves the seek bar and the current time label. NOW_PLAYING_TEXT_CHANGED and ERROR set the track
 * title.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio27230$AudioServiceReceiver extends BroadcastReceiver {
    final Audio27230 activity;

    public Audio27230$AudioServiceReceiver(Audio27230 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts are dropped when the service holds another playlist or is not yet known to
        // the screen, because isPlayingPlaylist is false whenever audioService is null.
        if(this.activity.isPlayingPlaylist()) {
            if("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
                intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a missing or unknown name, so the sender must include a
                // valid STATE extra.
                switch(PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if(this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }

                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlink();
                        if(this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopTimeBlink();
                        // On stop the title is blanked unless it currently shows the no_track
                        // placeholder, so that placeholder stays visible.
                        if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopTimeBlink();
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startTimeBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after each state change so the rows are rebuilt against the
                // new player state.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
                if(this.activity.seekBar != null) {
                    int position = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else {
                String text;
                if("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
                    if(text != null && text.length() != 0) {
                        // A non-empty text that arrives while the service is stopped blanks the
                        // title instead, unless the title shows no_track; a null statusText also
                        // keeps the new text.
                        if(this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        // A null or empty now-playing text shows the no_track placeholder instead.
                        text = this.activity.getString(R.string.no_track);
                    }

                    this.activity.setTrackTitle(text);
                } else if(!"fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action) && "fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast without a message leaves the title as it was.
                    text = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
                    if(text != null) {
                        this.activity.setTrackTitle(text);
                    }
                }
            }
        }

    }
}
