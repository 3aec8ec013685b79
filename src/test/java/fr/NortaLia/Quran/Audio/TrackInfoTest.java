/*
 * Checks the tags that MetadataLoadTask and MetadataLoader pass to a MetadataListener2, with the
 * tags registered on ShadowMediaMetadataRetriever for the exact source each task reads.
 * MetadataLoadTask takes an AssetFileDescriptor for a bundled track, and MetadataLoader takes a
 * file path. The tests cover the artist fallback, a read failure and cancelling, each waiting
 * through StreamMetadataTest.finish.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.LocalMediaServer;

/** Tags of bundled and local tracks through MetadataLoadTask and MetadataLoader. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Holds the last info given to the listener; it stays null when no callback ran.
     */
    private TrackInfo received;
    private final MetadataListener2 listener = new MetadataListener2() {
        @Override
        public void onMetadataLoaded(TrackInfo info) {
            received = info;
        }
    };

    /**
     * Registers title, album, year and album artist for one source, leaving out the track artist
     * so each test decides whether it exists.
     */
    private static void addTags(DataSource source, String artistKeyValue) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artistKeyValue);
    }

    private void assertTags(String artist) {
        assertEquals("Al-Fatiha", received.getTitle());
        assertEquals(artist, received.getArtist());
        assertEquals("Juz 1", received.getAlbum());
        assertEquals("2015", received.getYear());
    }

    @Test
    public void bundledTrackTagsComeFromItsAssetDescriptor() throws Exception {
        // A real file of silent MP3 data backs the descriptor, so it can be opened read-only.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(LocalMediaServer.silentMp3(4));
        out.close();
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The tags are keyed by the descriptor, offset 0 and the full length, so they are found
        // only if the task reads the descriptor over that same range.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length());
        addTags(source, "Album reciter");
        // With a track artist present, the result must show it rather than the album artist.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");

        MetadataLoadTask task = new MetadataLoadTask(listener);
        task.execute(fd);
        StreamMetadataTest.finish(task);
        assertTags("Reciter");
    }

    @Test
    public void localTrackWithoutArtistShowsTheAlbumArtist() throws Exception {
        // No track artist is registered, so the album artist must be shown instead.
        addTags(DataSource.toDataSource("/sdcard/quran/a.mp3"), "Album reciter");

        MetadataLoader task = new MetadataLoader(listener);
        task.execute("/sdcard/quran/a.mp3");
        StreamMetadataTest.finish(task);
        assertTags("Album reciter");
    }

    @Test
    public void unreadableTrackGivesTheEmptyInfo() throws Exception {
        // Reading this path makes the retriever throw IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException("bad file"));

        MetadataLoader task = new MetadataLoader(listener);
        task.execute("/sdcard/bad.mp3");
        StreamMetadataTest.finish(task);
        // The failure gives the shared TrackInfo.empty() instance, whose artist is an empty string
        // rather than null.
        assertSame(TrackInfo.empty(), received);
        assertEquals("", received.getArtist());
    }

    @Test
    public void cancelledLoadNeverCallsBack() throws Exception {
        addTags(DataSource.toDataSource("/sdcard/quran/a.mp3"), "Album reciter");

        MetadataLoader task = new MetadataLoader(listener);
        TrackInfoTask running = task;
        task.execute("/sdcard/quran/a.mp3");
        // The task is cancelled through the TrackInfoTask type right after execute, and the
        // listener must never run.
        running.cancel(true);
        StreamMetadataTest.finish(task);
        assertNull(received);
    }
}
