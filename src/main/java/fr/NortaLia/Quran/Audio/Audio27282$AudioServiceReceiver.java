/*
 * Turns AudioService broadcasts into updates of the playlist screen's controls. State changes
 * reset or refresh the seek bar, the time label, the play and pause buttons and the list, position
 * changes move the seek bar, and text or error broadcasts set the title. Every broadcast is
 * dropped unless the service currently holds the screen's own playlist, so playback of another
 * playlist leaves these controls alone. The receiver reads and writes the activity's package-level
 * fields directly; the activity registers it in onStart and unregisters it in onStop.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio27282$AudioServiceReceiver extends BroadcastReceiver {
    final Audio27282 activity;

    public Audio27282$AudioServiceReceiver(Audio27282 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Checked once per broadcast. It is also false while the service is not bound yet, because
        // isPlayingPlaylist needs audioService.
        boolean isPlayingPlaylist = activity.isPlayingPlaylist();
        if (isPlayingPlaylist == false) {
            // ignore broadcasts while the service is not playing this playlist
        } else {
            if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
                intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlayerState constant, because
                // Enum.valueOf matches names literally.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    // A new track is starting. The title comes from the service, the buttons show
                    // pause, the seek bar goes back to 0, and the time label is held steady at
                    // 0:00.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);

                        if (activity.progressTimer != null) {
                            if (activity.currentTimeView != null) {
                                activity.progressTimer.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0" + ":" + "00");
                        break;
                    case Playing:
                        // updateSeekBar reads position and duration from the service again and,
                        // while it plays, schedules the next one-second tick.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);

                        if (activity.progressTimer != null) {
                            if (activity.currentTimeView != null) {
                                activity.progressTimer.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressTimer != null) {
                            // Blinking marks the paused position; unlike the other states, the
                            // label's visibility is not forced here.
                            activity.progressTimer.startBlinking();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so the bar is looked up again before it is reset.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0" + ":" + "00");
                        activity.updatePlayPauseButtons(false);

                        if (activity.progressTimer != null) {
                            if (activity.currentTimeView != null) {
                                activity.progressTimer.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears the title unless it already shows the no_track text, so a stop
                        // leaves either a blank title or that placeholder.
                        if (activity.statusText != null
                                && activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // redraw the list so the current item is shown
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is used both as the bar's progress and, formatted, as the time
                // label, in the same unit that updateSeekBar uses for the bar's max.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A real text is blanked
                // instead while the service is stopped and the title is not already the
                // placeholder, which matches the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null &&
                        activity.audioService.getState() == PlayerState.Stopped
                        && activity.statusText != null
                        && activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
                    nowPlayingText = "";
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
