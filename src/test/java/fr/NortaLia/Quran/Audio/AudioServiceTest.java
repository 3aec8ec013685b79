/*
 * Drives the audio service through the same start commands and broadcasts a screen uses, and
 * checks its state, position and track changes on the Audio25665 playlist. setUp makes every media
 * source a 10000 ms track, registers one receiver that collects each service broadcast into seen,
 * binds to the created service and hands it the playlist. Each test then alternates send, which
 * issues a command and runs the main looper, with seen, which drains the collected broadcasts of
 * one action. Because seen clears the whole list, each assertion only sees broadcasts sent since
 * the previous drain.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as a screen drives it, on Audio25665's tracks: 2 assets, 1 url, 1 stream. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes for the service's broadcast actions and extra keys; each action or key is this
     * prefix plus its short name.
     */
    private static final String B = "fr.NortaLia.Quran.Audio.broadcast.";
    private static final String X = "fr.NortaLia.Quran.Audio.extra.";

    /**
     * Every broadcast the receiver gets, in arrival order; emptied by seen(String, String) and by
     * tests that clear it before a step.
     */
    private final List<Intent> seen = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each data source reports a 10000 ms duration and no preparation delay, so preparing
        // completes on the next looper run and getDuration returns 10000.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(B + action);
        // An intent matches only if every category it carries is listed in the filter, so
        // broadcasts tagged with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        // The service is created through Robolectric, then bound, so the test calls the same
        // instance a screen would get from ServiceBinder.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent("fr.NortaLia.Quran.Audio.audio.action.START");
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).getService();
        playlist = new PlaylistBuilder("Audio25665/playlist_247539_62321_25665", "Audio25665")
                .setTracks(app, R.array.Audio25665_track_files, R.array.Audio25665_track_titles,
                        R.array.Audio25665_track_descriptions, R.array.Audio25665_track_types)
                .build();
        // The playlist is set before refresh so that refresh works on it.
        service.setPlaylist(playlist);
        service.refresh();
    }

    /**
     * Sends one command as a screen would; index -1 is passed for commands that take no track.
     * Auto resume is switched off first, and the main looper is idled afterwards so preparing,
     * playing and the resulting broadcasts all run before the caller checks them.
     */
    private void send(String action, int index) {
        service.setAutoResume(false);
        service.onStartCommand(new Intent(action).putExtra(X + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the looper 500 ms past the faked 10000 ms length, so the track's completion and
     * whatever the service does next both fire.
     */
    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
    }

    /**
     * Idles first so pending broadcasts are delivered, then returns the named extra of each
     * broadcast with the given action as a string. When extra is null it gives one empty string
     * per broadcast, so only the count matters. All collected intents are dropped afterwards,
     * including those of other actions.
     */
    private List<String> seen(String action, String extra) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = new ArrayList<String>();
        for (Intent intent : seen)
            if ((B + action).equals(intent.getAction()))
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(X + extra)));
        seen.clear();
        return values;
    }

    @Test
    public void playPauseSeekNextPreviousStop() {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), seen("STATE_CHANGED", "STATE"));
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());
        assertFalse(service.isStreaming());

        // 4000 ms formats as "0:04"; one second of looper time later the ticker reports 5000, so
        // position updates arrive once a second while playing.
        service.seekTo(4000);
        assertEquals(Arrays.asList("4000"), seen("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", TimeFormatter.format(4000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("5000"), seen("POSITION_CHANGED", "SEEK_POSITION"));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Paused", "Playing"), seen("STATE_CHANGED", "STATE"));

        // From index 0, next gives Track 2 at index 1, a second next gives the stream at index 2,
        // and previous returns to index 1.
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Track 2"), seen("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        send(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        // Three track changes happened, but the first was drained along with the now-playing text,
        // leaving the two from the second next and the previous.
        assertEquals(Arrays.asList("", ""), seen("TRACK_CHANGED", null));

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), seen("STATE_CHANGED", "STATE"));
        assertFalse(service.hasTrack());
        // Stopping drops the track, so position reads -1 and the playlist records Stopped.
        assertEquals(-1, service.getPosition());
        assertEquals(PlayerState.Stopped, playlist.getPlayerState());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        // ONE_TRACK replays index 1 when it ends: the index stays 1 and Preparing, Playing is
        // broadcast a second time.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), seen("STATE_CHANGED", "STATE"));

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Index 3 is the last of four tracks, so ALL_TRACKS wraps to index 0 and keeps playing.
        send(service.getPlayAction(), 3);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        // After shuffling, the item at position 1 is expected to be the one the service moves to
        // when the current track ends.
        playlist.shuffle();
        AudioItem second = playlist.getItem(1);
        playToEnd();
        assertTrue(AudioItem.isSameItem(second, service.getCurrentItem()));

        service.setRepeatMode(RepeatMode.OFF);
        // With repeat off, ending the last track stops the service and resets the now-playing
        // text.
        send(service.getPlayAction(), 3);
        playToEnd();
        assertTrue(service.isStopped());
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void focusLossPausesAndGainResumesOnlyAfterThatPause() {
        send(service.getPlayAction(), 0);
        // A transient focus loss pauses, and the gain that follows resumes because that pause came
        // from the loss.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A pause made by the user is not undone by a later focus gain.
        send(service.getPauseAction(), -1);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void handingOverAPlaylistWithoutTheTrackStopsIt() {
        send(service.getPlayAction(), 0);
        // The new playlist holds only "a.mp3", so refresh cannot find the playing track and stops
        // it, also marking the new playlist Stopped.
        service.setPlaylist(new PlaylistBuilder("other", "Other").addTracks(new String[] {"a.mp3"},
                new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        service.refresh();
        assertTrue(service.isStopped());
        assertEquals(PlayerState.Stopped, service.getPlaylist().getPlayerState());
    }

    @Test
    public void anotherPlaylistsTrackOfTheSameNameIsLoadedAnew() {
        Application app = RuntimeEnvironment.getApplication();
        send(service.getPlayAction(), 0);
        Playlist other = new PlaylistBuilder("Audio25657/playlist_247539_62321_25657", "Audio25657")
                .setTracks(app, R.array.Audio25657_track_files, R.array.Audio25657_track_titles,
                        R.array.Audio25657_track_descriptions, R.array.Audio25657_track_types)
                .build();
        // The two playlists' first items count as the same item. Yet playing it from the other
        // playlist prepares it anew from position 0 instead of keeping the 4000 ms seek.
        assertTrue(AudioItem.isSameItem(playlist.getItem(0), other.getItem(0)));
        service.seekTo(4000);
        // Drops the seek broadcast so only the new preparing and playing states are checked.
        seen.clear();
        service.setPlaylist(other);
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), seen("STATE_CHANGED", "STATE"));
        assertEquals(0, service.getPosition());

        // The playing track now comes from other, so handing back the first playlist and
        // refreshing stops it.
        service.setPlaylist(playlist);
        service.refresh();
        assertTrue(service.isStopped());
    }

    @Test
    public void pausedTimeBlinksEveryHalfSecond() {
        final int[] runs = {0};
        // The callback runs on each blink. 1500 ms at one blink per 500 ms gives 3 runs, and none
        // are added after stopBlinking.
        ProgressTicker ticker = new ProgressTicker(() -> runs[0]++);
        ticker.startBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ticker.stopBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs[0]);
    }

    @Test
    public void unplayableTrackStopsThenReportsError() {
        // Makes the player throw an IOException for the URI of the stream at index 2, so preparing
        // that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(2)), new IOException("refused"));
        send(service.getPlayAction(), 2);
        // A screen clears its title on Stopped, so the error must come after it.
        Intent stopped = seen.get(seen.size() - 2);
        // The last broadcast is the error, and its message carries the failed track's title.
        Intent error = seen.get(seen.size() - 1);
        assertEquals("Stopped", stopped.getStringExtra(X + "STATE"));
        assertEquals("Unable to play Track 3", error.getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(service.hasTrack());
    }
}
