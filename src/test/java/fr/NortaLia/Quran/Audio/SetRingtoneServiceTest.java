/*
 * Drives SetRingtoneService the way a screen's context menu does: an intent carries the track, its
 * playlist folder and a RingtoneManager type, and the service answers with one broadcast. setUp
 * registers a receiver that collects those answers and builds the Audio25665 playlist. setSound
 * starts the service, drains its worker looper and then the main looper, and returns the single
 * answer. MediaStoreStandIn, created under the media authority, records the row the service
 * inserts.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** SetRingtoneService as a screen's context menu starts it, on Audio25665's tracks. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * This prefix is shared by the service's action and extra names; the error-message extra uses
     * a different prefix.
     */
    private static final String S = "fr.NortaLia.Quran.Audio.SetRingtoneService.";

    /** The media store: remembers the row it was given and knows its type as audio. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Holds the last values passed to insert; it stays null until the service inserts
         * something.
         */
        ContentValues row;

        @Override public boolean onCreate() { return true; }
        /**
         * Every insert answers with id 7, which is why the default ringtone is expected to become
         * .../audio/media/7.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { row = values; return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    }

    private final List<Intent> answers = new ArrayList<Intent>();
    private Application app;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both outcomes, RINGTONE_SET and ERROR, go into the same list, so a test sees whichever
        // one the service sent.
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // Tracks come from the Audio25665 arrays; the tests rely on item 0 being a bundled file
        // and item 3 a live stream.
        playlist = new PlaylistBuilder("Audio25665/playlist_247539_62321_25665", "Audio25665")
                .setTracks(app, R.array.Audio25665_track_files, R.array.Audio25665_track_titles,
                        R.array.Audio25665_track_descriptions, R.array.Audio25665_track_types)
                .build();
    }

    private Intent setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", playlist.getFolder())
                .putExtra(S + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent)
                .create().startCommand(0, 1).get();
        // The service works on its own looper, read from its mServiceLooper field, so that looper
        // is idled first and the main looper then delivers the broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Each start must produce exactly one answer; a second broadcast, or none at all, fails
        // here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void bundledTrackBecomesTheRingtone() {
        // Storage is marked mounted only in this test, because the copy goes to the public
        // ringtones directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn store = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();

        assertEquals(S + "RINGTONE_SET", setSound(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE).getAction());

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.mp3");
        // The copy's size is checked exactly, so a partial copy fails.
        assertEquals(10098, copy.length());
        assertEquals(copy.getAbsolutePath(), store.row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(store.row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(Uri.parse("content://media/external/audio/media/7"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefused() {
        // Storage is not marked mounted here; the error message says the refusal comes from the
        // live-stream item and names the requested type, alarm.
        Intent answer = setSound(playlist.getItem(3), RingtoneManager.TYPE_ALARM);
        assertEquals(S + "ERROR", answer.getAction());
        assertEquals("A live stream cannot be set as alarm sound",
                answer.getStringExtra("fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE"));
    }
}
