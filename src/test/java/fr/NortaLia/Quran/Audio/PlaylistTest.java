/*
 * Builds small playlists in memory, mostly through builder, and checks them without a player or
 * service. Track i is named "f" + i in its file, title and description alike, so positions can be
 * read back from the names. Only the feed case needs a stub server, which is stopped before the
 * remaining checks.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LocalMediaServer;

/** Playlist rules, the builder's failures and cancel, the store, the adapter, AudioItem parcels. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static PlaylistBuilder builder(String... types) {
		String[] files = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			files[i] = "f" + i;
		}
		// The same array serves as files, titles and descriptions, so item i has the title "f" +
		// i.
		return new PlaylistBuilder("id", "owner").addTracks(files, files, files, types);
	}

	private static Playlist three() {
		return builder("asset", "url", "stream").build();
	}

	@Test
	public void advanceFollowsRepeatModeAndPreviousWraps() {
		Playlist p = three();
		p.setCurrentIndex(2);
		// From the last index, a manual advance wraps to 0, and previous from 0 wraps back to 2.
		p.advance(AdvanceMode.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps index 2, ALL_TRACKS wraps 2 to 0, and OFF past the end leaves index -1
		// with no current item.
		p.advance(AdvanceMode.AUTOMATIC);
		assertEquals(2, p.getCurrentIndex());
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.advance(AdvanceMode.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.setRepeatMode(RepeatMode.OFF);
		p.advance(AdvanceMode.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
	}

	@Test
	public void shuffleKeepsCurrentItemAndSequentialRestoresOrder() {
		Playlist p = three();
		Playlist other = three();
		assertTrue(p.isIdentical(other));
		p.setCurrentIndex(1);
		AudioItem current = p.getCurrentItem();
		// Shuffles until the order differs, at most 20 times; every shuffle must keep the same
		// current item.
		for (int i = 0; i < 20 && p.hasSameOrder(other); i++) {
			p.shuffle();
			assertTrue(current.isSameAs(p.getCurrentItem()));
		}
		assertFalse(p.hasSameOrder(other));
		// The same items in another order make the same playlist but not an identical one.
		// Switching to sequential restores the order and keeps the current item at index 1.
		assertTrue(p.isSamePlaylist(other));
		assertFalse(p.isIdentical(other));
		p.setPlaylistMode(PlaylistMode.SEQUENTIAL);
		assertTrue(p.isIdentical(other));
		assertEquals(1, p.getCurrentIndex());
		assertFalse(p.isSamePlaylist(new PlaylistBuilder("id", "other owner").build()));
	}

	@Test
	public void buildSkipsUnreachableFeedsAndFailsOnBadArraysOrCancel() throws Exception {
		// Port 0 lets the server take any free port, and the feed URL points at a path it does not
		// serve.
		LocalMediaServer server = LocalMediaServer.start(0);
		String missingFeed = server.url("/missing.xml");
		try {
			Playlist p = new PlaylistBuilder("id", "owner").addTracks(new String[] { "a.mp3", missingFeed },
					new String[] { "A", "F" }, new String[] { "", "" }, new String[] { "asset", "feed" }).build();
			// The unreachable feed is dropped and the asset is kept; a playlist made only of that
			// feed builds to null.
			assertEquals(1, p.size());
			assertTrue(p.getItem(0).isAsset());
			assertNull(new PlaylistBuilder("id", "owner").addTracks(new String[] { missingFeed }, new String[] { "F" },
					new String[] { "" }, new String[] { "feed" }).build());
		} finally {
			server.stop();
		}
		// Titles have one entry against two files, so the build returns null.
		assertNull(new PlaylistBuilder("id", "owner").addTracks(new String[2], new String[1],
				new String[2], new String[2]).build());
		// A builder stays pending until it is cancelled, and a cancelled build returns null.
		PlaylistBuilder cancelled = builder("asset");
		assertTrue(cancelled.isPending());
		cancelled.cancel();
		assertNull(cancelled.build());
		assertTrue(cancelled.isCancelled());
	}

	@Test
	public void storeRoundTripAndMissingFile() throws Exception {
		Playlist p = three();
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(2);
		// Repeat mode and current index are saved with the items and come back on load; the
		// store's timestamp must be within a minute of now.
		new PlaylistStore(p).save(app, "p.json");
		PlaylistStore store = new PlaylistStore();
		store.load(app, "p.json");
		Playlist read = store.getPlaylist(app);
		assertTrue(read.isIdentical(p));
		assertEquals(RepeatMode.ALL_TRACKS, read.getRepeatMode());
		assertEquals(2, read.getCurrentIndex());
		assertTrue(Math.abs(System.currentTimeMillis() - store.timestamp) < 60000);
		try {
			new PlaylistStore().load(app, "absent.json");
			throw new AssertionError("no exception");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void adapterMarksCurrentTrack() {
		Playlist p = three();
		p.setCurrentIndex(1);
		PlaylistAdapter adapter = new PlaylistAdapter(app, p, R.layout.audio_list_row_audio25657);
		FrameLayout parent = new FrameLayout(app);
		View row = adapter.getView(1, null, parent);
		assertEquals("f1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(android.R.id.icon).getVisibility());
		// Only the current row, index 1, shows the icon.
		assertEquals(View.INVISIBLE, adapter.getView(0, null, parent).findViewById(android.R.id.icon).getVisibility());
	}

	@Test
	public void audioItemParcelRoundTrip() {
		AudioItem item = new AudioItem("T", "http://h/a.mp3", "D", TrackType.URL, "Al", "Ar", "2015");
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding is needed so that createFromParcel starts reading at the first field written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSameItem(item, copy));
		assertEquals("D|Al|Ar|2015", copy.getLocation() + "|" + copy.getAlbum() + "|" + copy.getArtist() + "|" + copy.getYear());
		// A URL track counts as downloadable, shows its URI and is not an asset; the description
		// comes back through getLocation.
		assertTrue(copy.isDownloadable() && copy.isUriShown() && !copy.isAsset());
	}
}
