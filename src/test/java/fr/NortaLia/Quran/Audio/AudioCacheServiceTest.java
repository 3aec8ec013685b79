/*
 * Tests AudioCacheService by starting it with its own action intents, with the test acting as the
 * system for the worker services it starts. command sends an action intent carrying a URI extra.
 * settle hands each recorded started-service intent to a controller kept per worker class, idles
 * each worker's looper and the main looper, and repeats until no intent is left. Results are read
 * back through the service's cache queries and from the broadcasts recorded on the application,
 * filtered by action. Each test gets a freshly created service and a new server on a free port.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.LocalMediaServer;

/**
 * Drives AudioCacheService with its own intents and methods. The services it starts (downloader,
 * loader, saver) are run here, each on its own looper, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache service's actions; DOWNLOAD and DELETE are appended to it.
     */
    private static final String ACTION = "fr.NortaLia.Quran.Audio.AudioCache.action.";

    /**
     * Keyed by worker class name, so repeated requests reach the same instance and its state, as
     * with one running service.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    private Application app;
    private LocalMediaServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One counter for the cache service and all workers, so every start command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; tests build their URLs through server.url.
        server = LocalMediaServer.start(0);
        // Only created here; each command then delivers an onStartCommand through this controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void command(String action, String uri) {
        Intent intent = new Intent(ACTION + action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands the next intent the app started to its worker service (one instance per class). */
    @SuppressWarnings("unchecked")
    private boolean deliverNext() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> worker = workers.get(name);
        if (worker == null) {
            // Class.forName resolves the worker from the intent's component, so any service the
            // cache starts is handled without listing it here.
            worker = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            workers.put(name, worker);
        }
        worker.withIntent(intent).startCommand(0, ++startId);
        return true;
    }

    /** Runs started services and delivers their replies until nothing is left to do. */
    private void settle() throws Exception {
        do {
            while (deliverNext()) {
            }
            for (ServiceController<? extends Service> worker : workers.values()) {
                // Each worker queues its intents on its own looper, reached through the private
                // mServiceLooper field; idling it runs that work.
                shadowOf((Looper) ReflectionHelpers.getField(worker.get(), "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliverNext());
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 10 s of wall time, polling every 20 ms and idling the main looper so posted
        // results are delivered between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Recorded broadcasts accumulate, so the list holds every matching one sent since setup.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private String download(String path) throws Exception {
        String uri = server.url(path);
        command("DOWNLOAD", uri);
        settle();
        return uri;
    }

    @Test
    public void downloadFetchesTrackIntoCache() throws Exception {
        String uri = download("/audio/x.mp3");

        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        File file = new File(service.getPath(uri));
        // The cached file must be exactly 80 * 417 = 33360 bytes.
        assertEquals(80 * 417, file.length());
        assertEquals(file.getParent(), service.getDirectory());
        Intent done = sent(AudioCacheService.BROADCAST_DOWNLOADED).get(0);
        assertEquals(uri, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void deleteRemovesCachedTrack() throws Exception {
        String uri = download("/audio/x.mp3");
        File file = new File(service.getPath(uri));

        command("DELETE", uri);
        // The test polls for the DELETED broadcast rather than calling settle, then checks the
        // file and the state.
        waitUntil(() -> !sent(AudioCacheService.BROADCAST_DELETED).isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // A deleted track reports READY, not an error or absent state.
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() throws Exception {
        // a.dat is loaded first, so the download below is recorded in that map.
        service.requestLoad("a.dat");
        settle();
        String uri = download("/audio/x.mp3");
        String path = service.getPath(uri);

        // Another screen's cache: the current one is saved, then the other (missing) one loaded.
        service.requestLoad("b.dat");
        settle();
        assertFalse(service.hasItem(uri));
        assertTrue(new File(app.getFilesDir(), "a.dat").exists());

        service.requestLoad("a.dat");
        settle();
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getPath(uri));
        // Three loads were requested, a.dat, b.dat and a.dat again, and each one sends a LOADED
        // broadcast.
        assertEquals(3, sent(AudioCacheService.BROADCAST_LOADED).size());
    }

    @Test
    public void notFoundAnswersError() throws Exception {
        String uri = download("/missing/x.mp3");

        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        // The message is read from the downloader's own error broadcast; the cache service then
        // sends exactly one error broadcast of its own.
        assertTrue(sent(FileDownloader.BROADCAST_ERROR).get(0)
                .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("HTTP 404"));
        assertEquals(1, sent(AudioCacheService.BROADCAST_ERROR).size());
    }

    @Test
    public void refusedMimeTypeAnswersError() throws Exception {
        String uri = download("/html/x.mp3");

        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(sent(FileDownloader.BROADCAST_ERROR).get(0)
                .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        String uri = server.url("/slow/x.mp3");
        command("DOWNLOAD", uri);
        // Only the first started intent is delivered, and the state is polled until DOWNLOADING,
        // so the cancel lands while the transfer is in progress.
        deliverNext();
        waitUntil(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        settle();

        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        String path = service.getPath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file may remain, and no DOWNLOADED broadcast may
        // have been sent.
        assertFalse(new File(path + ".part").exists());
        assertTrue(sent(FileDownloader.BROADCAST_DOWNLOADED).isEmpty());
    }
}
