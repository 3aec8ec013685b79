/*
 * Runs jobs of the Audio25657 playlist manager (expand, save, load and cancel) through its
 * IntentService and checks the broadcast each job ends with. The manager's playlist is static
 * state: it is set with setPlaylist before a run and read back with getPlaylist after it. run
 * starts the service with each intent in order, drains the service's own worker looper, where the
 * jobs execute, and returns the last broadcast. Broadcasts pile up over a test, so earlier runs'
 * intents stay in the application's list.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.BindException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.LocalMediaServer;

/** The jobs of a playlist manager (Audio25657's), run through its IntentService. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of this manager's actions and broadcasts; extra keys use the shared prefix below.
	 */
	private static final String PM = "fr.NortaLia.Quran.Audio.Audio25657.PlaylistManager.";
	private static final String EXTRA = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.";
	private static final String ID = "Audio25657/playlist_247539_62321_25657";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the manager with the intents in turn, waits for its worker, returns the last broadcast. */
	private Intent run(Intent... intents) {
		// The first intent only seeds the controller; each intent, the first included, is then
		// delivered in turn with startIds 1, 2, and so on.
		ServiceController<Audio25657_PlaylistManager> controller =
				Robolectric.buildService(Audio25657_PlaylistManager.class, intents[0]).create();
		for (int i = 0; i < intents.length; i++) {
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// IntentService handles intents on its own thread's looper, read here from a private
		// field. Idling that looper runs all queued jobs in order, which idling the main looper
		// alone would not do.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static Intent job(String action, String file) {
		return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", file);
	}

	/**
	 * A playlist with the manager's id and owner, description "d" and no tracks, for jobs to
	 * expand or save.
	 */
	private static Playlist shell() {
		return new PlaylistBuilder(ID, "fr.NortaLia.Quran.Audio.Audio25657").setDescription("d").build();
	}

	/**
	 * The Audio25657 feed and stream entries point at port 8089, so the stub server must bind
	 * exactly there. A busy port is retried every 500 ms, and the 62nd failure (tries 61) is
	 * rethrown after about 30 s.
	 */
	private static LocalMediaServer startOn8089() throws Exception {
		for (int tries = 0;; tries++) {
			try {
				return LocalMediaServer.start(8089);
			} catch (BindException e) {
				// another test run holds the port for a moment
				if (tries > 60) throw e;
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Expanding sends PLAYLIST_EXPANDED first and, because SAVE_AFTER_EXPANDING is set,
	 * PLAYLIST_SAVED last. The server is stopped before the checks, so they read only the expanded
	 * playlist and the saved file.
	 */
	@Test
	public void expandBuildsTracksAndFeedItemsThenSaves() throws Exception {
		LocalMediaServer server = startOn8089();
		try {
			Audio25657_PlaylistManager.setPlaylist(shell());
			Intent expand = job("EXPAND", "expanded.json")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio25657_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio25657_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio25657_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio25657_track_types)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			assertEquals(PM + "broadcast.PLAYLIST_SAVED", run(expand).getAction());
		} finally {
			server.stop();
		}
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		Playlist playlist = Audio25657_PlaylistManager.getPlaylist();
		// 4 plain entries, and the feed's 3 items in place of the feed entry
		assertEquals(7, playlist.size());
		assertEquals("track1.mp3", playlist.getItem(0).getUri());
		assertEquals("d", playlist.getDescription());
		// Index 4 is the first feed item, right after the four plain entries. Its album, artist
		// and year come from the feed, and it can be downloaded.
		AudioItem episode = playlist.getItem(4);
		assertEquals("25657 episode 1", episode.getTitle());
		assertEquals("http://127.0.0.1:8089/audio/25657-1.mp3", episode.getUri());
		assertEquals("25657|Local host|2015", episode.getAlbum() + "|" + episode.getArtist() + "|" + episode.getYear());
		assertTrue(episode.isDownloadable());
		PlaylistStore store = new PlaylistStore();
		store.load(app, "expanded.json");
		// Loading the saved file gives a playlist identical to the expanded one in items and
		// order.
		assertTrue(store.getPlaylist(app).isIdentical(playlist));
	}

	@Test
	public void saveThenLoadFreshStaleAndMissing() throws Exception {
		Audio25657_PlaylistManager.setPlaylist(shell());
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", run(job("SAVE", "saved.json")).getAction());
		// Clearing the playlist first shows that the loaded one came from the file.
		Audio25657_PlaylistManager.setPlaylist(null);
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", run(job("LOAD", "saved.json")).getAction());
		assertTrue(Audio25657_PlaylistManager.getPlaylist().isSamePlaylist(shell()));

		// Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE
		// instead of loading.
		Thread.sleep(5);
		Intent stale = run(job("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		Intent missing = run(job("LOAD", "none.json"));
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsTheNextExpansion() {
		Audio25657_PlaylistManager.setPlaylist(shell());
		// CANCEL runs first, so the following EXPAND is refused. The only broadcast of the test is
		// its ERROR, and the stored status stays CANCELLED_EXPANDING.
		Intent error = run(job("CANCEL", null), job("EXPAND", "x.json"));
		// the one answer, and the status stays cancelled
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertEquals(PM + "broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio25657_PlaylistManager.getStatus(app));
	}

	@Test
	public void errorsAreBroadcastWithTheirStatus() {
		Audio25657_PlaylistManager.setPlaylist(shell());
		// An empty file name makes the save fail with ERROR_SAVING. Expanding with no playlist set
		// fails with ERROR_EXPANDING, which is also kept as the manager's status.
		Intent error = run(job("SAVE", ""));
		assertEquals(PM + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
		Audio25657_PlaylistManager.setPlaylist(null);
		assertEquals("ERROR_EXPANDING", run(job("EXPAND", "x.json")).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio25657_PlaylistManager.getStatus(app));
	}
}
