/*
 * Tests the Audio25663 screen under Robolectric, opening it the way a user does, through its
 * launcher row, then calling its menu, context-menu and dialog callbacks directly. The usual path
 * runs open, then contextItem with group 6 to start the track-info load, then awaitInfoDialog,
 * which polls until the screen flags the info dialog as showing. Tags for the bundled row come
 * from Robolectric's retriever shadow, and those for the stream row from a local media server on
 * port 8089. An AppHost per test settles pending work between steps.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.LocalMediaServer;

/** Track info and screen support run from Audio25663, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio25663Test {
    /**
     * Playlist rows the tests use: row 0 is expected to show as Track 1, and row 3 as the live
     * stream.
     */
    private static final int BUNDLED = 0;
    private static final int STREAM = 3;

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    private Audio25663 open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(classes).indexOf("Audio25663"));
        // The screen is built from the intent the launcher recorded, so it receives whatever the
        // launcher put into it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Audio25663 activity = Robolectric.buildActivity(Audio25663.class, intent).setup().get();
        host.settle();
        return activity;
    }

    /** Picks the row's context-menu item of the given group, as a long press then a tap do. */
    private void contextItem(Audio25663 activity, int row, int group) {
        ListView list = activity.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Built as a long press of the row builds it: the position doubles as the id.
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, row, row));
        // Takes the first item of the group from the real menu, so the test fails if the screen
        // stops offering that group for the row.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    /** The track-info dialog (2) once the screen's callback has opened it. */
    private Dialog awaitInfoDialog(Audio25663 activity) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, settling between sleeps while the load runs
        // in the background. If the flag never turns true, the assertions below fail on the latest
        // dialog.
        for (int i = 0; i < 500 && !activity.showingTrackInfo; i++) {
            Thread.sleep(10);
            host.settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title_text view tells the info dialog apart from the progress dialog shown while
        // loading.
        assertNotNull(dialog.findViewById(R.id.title_text));
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void bundledTrackInfoShowsItsTags() throws Exception {
        // Every descriptor the retriever is given is the bundled track the screen opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        // The tags are stored under the same key the transform returns, so any descriptor the
        // screen passes finds them.
        DataSource tags = DataSource.toDataSource("bundled");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 1");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        Audio25663 activity = open();

        contextItem(activity, BUNDLED, 6);
        // Right after the choice, before any settling, the latest dialog is the progress dialog of
        // the load.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = awaitInfoDialog(activity);

        // The dialog titles the track with its playlist title; the tags give artist, album and year.
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Reciter", text(info, R.id.artist_text));
        assertEquals("Juz 1", text(info, R.id.album_text));
        assertEquals("2015", text(info, R.id.year_text));
    }

    @Test
    public void streamInfoShowsTheServerStatusAndSongTitle() throws Exception {
        LocalMediaServer server = startOn8089();
        InputStream listening = null;
        try {
            server.setSongTitle("Al-Fatiha, live");
            // A client connects and reads a few bytes before the screen opens, so the server's
            // status reports one listener, as asserted below.
            listening = new URL(server.url("/stream/25663")).openStream();
            assertTrue(listening.read(new byte[4]) > 0);
            Audio25663 activity = open();

            contextItem(activity, STREAM, 6);
            Dialog info = awaitInfoDialog(activity);

            // The multi-line texts use the platform line separator, so the expected strings are
            // built with it.
            String nl = System.getProperty("line.separator");
            assertEquals("Live stream" + nl + nl + "Al-Fatiha, live", text(info, R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        } finally {
            if (listening != null) {
                listening.close();
            }
            server.stop();
        }
    }

    @Test
    public void loadWithoutAnItemShowsTheErrorToast() {
        Audio25663 activity = open();

        // Shows dialog 3 directly, with no context item chosen, so the load starts with no track
        // selected.
        activity.showDialog(3);
        host.settle();

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // removeDialog(3) ran (Robolectric's removeDialog forgets the dialog without dismissing it).
        assertNull(shadowOf(activity).getDialogById(3));
        // The info dialog is not registered either, since no track was loaded.
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() {
        // Background work waits until the dialog has been cancelled.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Audio25663 activity = open();

        contextItem(activity, BUNDLED, 6);
        // Read before cancelling, because the screen clears infoTask afterwards, as asserted
        // below.
        TrackInfoTask task = activity.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        // The held work runs only after the cancel, and the next settle delivers the task's
        // main-thread callback.
        background.runAll();
        host.settle();

        assertTrue(((AsyncTask<?, ?, ?>) task).isCancelled());
        assertNull(activity.infoTask);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void upReturnsToTheLauncher() {
        Audio25663 activity = open();

        // An item with android.R.id.home is what the action-bar home button reports when tapped.
        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, android.R.id.home, 0, "Up"));

        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // With CLEAR_TOP, the launcher already below is brought back rather than a second one
        // stacked; the screen also finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheAppVersion() throws Exception {
        Audio25663 activity = open();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.about));

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The version text doubles as the failure message, so a mismatch shows what the dialog
        // said.
        assertTrue(text(about, R.id.app_version), text(about, R.id.app_version).contains(version));
    }

    @Test
    public void shareItemListsTextAppsAndStartsAndRecordsTheChosenOne() throws Exception {
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Send");
        // Registers exactly one activity accepting ACTION_SEND of text/plain, so the share submenu
        // should list just that one.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(chat, filter);
        Audio25663 activity = open();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        MenuItem share = menu.findItem(R.id.share);
        // Performing the share item fills its submenu with the matching activities; the count is
        // checked only after that.
        menu.performItemAction(share, 0);
        SubMenu apps = share.getSubMenu();
        assertEquals(1, apps.size());
        assertEquals(chat.getClassName(), apps.getItem(0).getTitle().toString());
        ((MenuBuilder) apps).performItemAction(apps.getItem(0), 0);

        // Choosing the entry starts the chosen activity with the share text, and the choice is
        // also written to the history file checked below.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(chat, started.getComponent());
        assertEquals("Listening to Track 1", started.getStringExtra(Intent.EXTRA_TEXT));
        // The model is shared per file name for the process; under Robolectric it may keep an
        // earlier test's application, so its file is looked up through the model's own context.
        File history = ChooserHistoryModel.getInstance(activity, "share_history.xml").context
                .getFileStreamPath("share_history.xml");
        String saved = "";
        // The history file is polled up to about 5 s, reading it only while it exists, until the
        // closing root tag shows the write is complete.
        for (int i = 0; i < 500 && !saved.contains("</historical-records>"); i++, Thread.sleep(10)) {
            saved = history.exists() ? new String(Files.readAllBytes(history.toPath()), StandardCharsets.UTF_8) : "";
        }
        // The record names the chosen component in its flattened package/class form; the file
        // contents serve as the failure message.
        assertTrue(saved, saved.contains("activity=\"" + chat.flattenToString() + "\""));
    }

    @Test
    public void backgroundImageShows() {
        Audio25663 activity = open();

        ImageView background = (ImageView) activity.findViewById(R.id.background_image);
        // The screen's background view must hold a decoded bitmap once it is set up.
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) background.getDrawable()).getBitmap());
    }

    /** Port 8089 is what the stream row names; another test run may hold it for a moment. */
    private static LocalMediaServer startOn8089() throws Exception {
        // Retries every 500 ms while the port is taken and rethrows the bind failure on the 62nd
        // attempt, after about 30 s.
        for (int tries = 0;; tries++, Thread.sleep(500)) {
            try {
                return LocalMediaServer.start(8089);
            } catch (BindException e) {
                if (tries > 60) {
                    throw e;
                }
            }
        }
    }
}
