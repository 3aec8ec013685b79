/*
 * Turns the playback service's broadcasts into updates of an Audio25664 screen. State changes
 * switch the play and pause buttons, the blinking time label, the seek bar and the title; position
 * broadcasts move the seek bar and time label; text and error broadcasts set the title. The screen
 * is passed in at construction, and the screen's onStart registers this receiver for these actions
 * while onStop unregisters it. Every broadcast is ignored unless the screen's list is the one the
 * service holds.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio25664$AudioServiceReceiver extends BroadcastReceiver {
    final Audio25664 activity;

    public Audio25664$AudioServiceReceiver(Audio25664 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // isPlayingPlaylist is false while the service is unbound or holds another list, so
        // playback of other lists never touches this screen's controls.
        if (activity.isPlayingPlaylist()) {
            if ("fr.NortaLia.Quran.Audio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString
                        = intent.getStringExtra("fr.NortaLia.Quran.Audio.extra.STATE");
                intent.getIntExtra("fr.NortaLia.Quran.Audio.extra.PLAYER_TYPE", 0);
                // The state extra must be present and match a PlayerState constant name exactly,
                // or valueOf throws.
                PlayerState playerState = PlayerState.valueOf(stateString);
                switch (playerState) {
                    case Preparing:
                        // The service reference is null until the connection delivers it, so the
                        // title is refreshed only once bound; the buttons, blink and time reset
                        // still run.
                        if (activity.audioService != null) {
                            String title = activity.audioService
                                    .getNowPlayingText();
                            activity.setTrackTitle(title);
                        }
                        Audio25664.showPlayPauseButtons(activity, true);
                        Audio25664.stopTimeBlink(activity);
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        Audio25664.showCurrentTime(activity, "0:00");
                        break;

                    case Stopped:
                        // A stop rewinds the bar and the label to 0:00 and shows the play button.
                        Audio25664.resetProgress(activity);
                        Audio25664.showPlayPauseButtons(activity, false);
                        Audio25664.stopTimeBlink(activity);
                        // The title is blanked only when it shows something other than the
                        // no_track text; a null or no_track title is left as it is.
                        if (activity.statusText != null
                                && !activity.statusText.equals(
                                activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar reads duration and position from the service and, while it
                        // plays, posts the one-second progress updater.
                        activity.updateSeekBar();
                        Audio25664.showPlayPauseButtons(activity, true);
                        Audio25664.stopTimeBlink(activity);
                        break;

                    // Pausing makes the time label blink and shows the play button.
                    case Paused:
                        Audio25664.showPlayPauseButtons(activity, false);
                        Audio25664.startTimeBlink(activity);
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast, including states that fall to
                // default.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.NortaLia.Quran.Audio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar field is still null;
                // updateSeekBar and resetProgress are what fill it.
                if (activity.seekBar != null) {
                    int seekPosition
                            = intent.getIntExtra(
                            "fr.NortaLia.Quran.Audio.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    Audio25664.showCurrentTime(activity,
                            Audio25664.formatTime(seekPosition));
                }
            } else if ("fr.NortaLia.Quran.Audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText
                        = intent.getStringExtra(
                        "fr.NortaLia.Quran.Audio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text while the
                // service is stopped survives only if the title is still null or shows no_track;
                // for example, text T arriving after a stop while the title shows T leaves an
                // empty title.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(
                            R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getState()
                        == PlayerState.Stopped) {
                    if (activity.statusText == null
                            || activity.statusText.equals(
                            activity.getString(R.string.no_track))) {
                        // The title is kept when nothing is shown yet.
                    } else {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("fr.NortaLia.Quran.Audio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fr.NortaLia.Quran.Audio.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra(
                        "fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
