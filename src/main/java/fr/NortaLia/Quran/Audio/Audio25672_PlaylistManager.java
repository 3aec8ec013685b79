/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. LOAD reads a playlist file and, if it is not
 * stale, makes it the static current playlist. EXPAND rebuilds that playlist with tracks from four
 * string-array resources and can chain into a save. SAVE writes the current playlist out. Each
 * step writes its PlaylistStatus to private SharedPreferences for the static readers, and a CANCEL
 * caught in onStartCommand flags the running task through volatile fields.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25672_PlaylistManager extends IntentService {
    
    /**
     * Static, so LOAD and EXPAND results are shared with callers of getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Holds the store from the last load or save; volatile because onStartCommand and onDestroy on
     * the main thread mark it cancelled while the worker thread uses it.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelRequested;
    /**
     * broadcastError reads this field, so each failure path calls setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio25672_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio25672_PlaylistManager");
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns null unless the store neither failed nor was cancelled and the file passes the age
     * check; a failed or cancelled load leaves the status untouched, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist retVal = null;
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                // Read before the load, so time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the default limit of 86,400,000 ms and a file stamped 90,000,000 ms
                    // before now, age exceeds the limit and the result is STALE with no playlist;
                    // a stamp later than now gives a negative age, also STALE.
                    long age = now - loader.timestamp;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retVal = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and is not logged, unlike other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }
    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences statePrefs = contextWrapper.getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager", MODE_PRIVATE);
        if (statePrefs != null && statePrefs.contains("STATUS")) {
            retVal = PlaylistStatus.valueOf(statePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }
    
    /**
     * Lets a caller supply the playlist a later EXPAND or SAVE will use without running LOAD.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }
    
    /**
     * A null list or a null or empty filename fails with ERROR_SAVING before any write. Success
     * sends PLAYLIST_SAVED with the filename; an IOException is logged and reported as
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in loader so the cancel paths can reach it; onDestroy leaves it alone while the
        // status is SAVING.
        loader = new PlaylistStore(list);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent msgIntent = new Intent();
            msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(msgIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * commit writes synchronously, so a receiver of the broadcast that follows sees this status
     * through readStatus.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences statePrefs = getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager", MODE_PRIVATE);
        if (statePrefs != null) {
            SharedPreferences.Editor prefsEditor = statePrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", value.name());
                prefsEditor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(msgIntent);
    }
    /**
     * These helpers read only the stored value, so they report what the last run wrote even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled on destroy, but not while a save is in
        // progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // The default max age is 24 hours.
                long maxAge = intent.getLongExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist list = loadPlaylist(filename, maxAge);
                    // Cancellation, from the flag or either task's state, outranks any result, so
                    // a playlist loaded just before CANCEL is dropped.
                    if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null list here carries NOT_FOUND, STALE, ERROR_LOADING, or LOADING
                        // after a failed or cancelled store, and that status goes in the
                        // broadcast.
                        if (list == null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
                            msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(msgIntent);
                        } else {
                            if (list != null) {
                                Intent msgIntent = new Intent();
                                msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver calling getCurrentPlaylist
                                // sees the new list.
                                currentPlaylist = list;
                                msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(msgIntent);
                            }
                        }
                    }
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist retVal = null;
                Playlist list = currentPlaylist;
                if (list == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String id = list.getId();
                    // Each array id is 0 when its extra is absent, and Resources.getStringArray
                    // throws NotFoundException for an id it cannot find, so callers pass all four.
                    int filesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING with no filename
                    // ends in ERROR_SAVING; an empty filename skips the save.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked once before building; a cancel during the build shows up through
                    // expander.isCancelled below.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.getId());
                        return;
                    } else if (list != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(list.getId(), list.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                retVal = expander
                                        .setDescription(list.getDescription())
                                        .setCategory(list.getCategory())
                                        .setAuthor(list.getAuthor())
                                        .setOptions(list.getOptions())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (retVal == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (retVal != null) {
                                Intent msgIntent = new Intent();
                                msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast and before the optional save,
                                // which writes this same object.
                                currentPlaylist = retVal;
                                msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", retVal.getId());
                                sendBroadcast(msgIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(retVal, filename);
                            }
                        }
                    }
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist then sets SAVING again or ERROR_SAVING after checking its
                // arguments.
                setStatus(PlaylistStatus.SAVING);
                Playlist list = currentPlaylist;
                String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                savePlaylist(list, filename);
            } else if ("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches a job already running
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.NortaLia.Quran.Audio.Audio25672.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) loader.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
