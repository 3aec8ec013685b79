/*
 * Runs RemoteInfoTask, a TrackInfoTask, against LocalMediaServer and checks what reaches its
 * MetadataListener3. A live server must give a filled StreamMetadata, a stopped one the shared
 * empty instance, and a cancelled task nothing at all. Each test gets a new server that is stopped
 * afterwards, and TrackInfoTest also uses finish to wait for its tasks.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LocalMediaServer;

/** Live-stream status through RemoteInfoTask against the stand-in Shoutcast server. */
@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTest {

    private LocalMediaServer server;
    /**
     * Holds the last metadata given to the listener; it stays null when no callback runs.
     */
    private StreamMetadata received;
    private final MetadataListener3 listener = new MetadataListener3() {
        @Override
        public void onMetadataReceived(StreamMetadata metadata) {
            received = metadata;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed to start, and the tests read the address back through url.
        server = LocalMediaServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the task has finished (posted its result or its cancellation). */
    static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so the
        // task's result or cancellation gets posted; the final assert fails if the task never
        // finishes.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void onlineStreamReportsListenersBitrateAndTitleWithCommas() throws Exception {
        server.setSongTitle("Al-Fatiha, verses 1-7, live");
        // A client connection is opened and read from first, so the server has one listener when
        // the status is fetched; all three listener counts are then expected to be 1.
        InputStream listening = new URL(server.url("/stream/x")).openStream();
        try {
            assertTrue(listening.read(new byte[4]) > 0);
            RemoteInfoTask task = new RemoteInfoTask(listener);
            task.execute(server.url("/stream/x"));
            finish(task);
        } finally {
            listening.close();
        }
        assertTrue(received.getStatus() != 0);
        assertEquals(1, received.getCurrentListeners());
        assertEquals(1, received.getPeakListeners());
        assertEquals(1, received.getUniqueListeners());
        assertEquals(100, received.getMaxListeners());
        assertEquals(128, received.getBitrate());
        // The title must come back whole, with its commas intact.
        assertEquals("Al-Fatiha, verses 1-7, live", received.getSongTitle());
    }

    @Test
    public void unreachableServerReportsTheEmptyInstance() throws Exception {
        String url = server.url("/stream/x");
        // The server is stopped after its URL is taken, so the address is well formed but nothing
        // answers.
        server.stop();
        RemoteInfoTask task = new RemoteInfoTask(listener);
        task.execute(url);
        finish(task);
        // The result must be the very StreamMetadata.empty() instance, not an equal copy.
        assertSame(StreamMetadata.empty(), received);
    }

    @Test
    public void cancelledTaskNeverCallsBack() throws Exception {
        RemoteInfoTask task = new RemoteInfoTask(listener);
        TrackInfoTask running = task;
        task.execute(server.url("/stream/x"));
        // Cancel is called through the TrackInfoTask type right after execute; finish still waits
        // for FINISHED, and the listener must not have run.
        running.cancel(true);
        finish(task);
        assertNull(received);
    }
}
