/*
 * Handles LOAD, EXPAND, SAVE and CANCEL intents for playlists, doing the work on the IntentService
 * worker thread and announcing results by broadcast. LOAD reads a file through PlaylistStore and
 * keeps a non-stale result as the static current playlist. EXPAND feeds that playlist's fields and
 * four string-array resources into PlaylistBuilder, may then save, and SAVE writes the current
 * playlist. Each status change is committed to private SharedPreferences for the static readers.
 * CANCEL is intercepted in onStartCommand, which marks the running loader or builder through
 * volatile fields the worker checks.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio25673_PlaylistManager extends IntentService {
    
    /**
     * One playlist shared across instances and with getCurrentPlaylist and setCurrentPlaylist
     * callers; LOAD and EXPAND overwrite it, EXPAND and SAVE consume it.
     */
    private static Playlist currentPlaylist;
    
    private volatile PlaylistStore loader;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker builds with it.
     */
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelRequested;
    /**
     * broadcastError copies this value into its STATUS extra, so the failure status must be set
     * first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio25673_PlaylistManager() {
        // IntentService takes this name for its worker thread.
        super("Audio25673_PlaylistManager");
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Gives a playlist only when the store neither failed nor was cancelled and the age check
     * passes; otherwise null, and a failed or cancelled store leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist retVal = null;
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: limit 86,400,000 ms, stamp 90,000,000 ms before now, so age is over
                    // the limit and the status is STALE with a null result; a stamp in the future
                    // also counts as STALE.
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
                // A missing file is reported as its own status and is not logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }
    /**
     * UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the stored
     * string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences statePrefs = contextWrapper.getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager", MODE_PRIVATE);
        if (statePrefs != null && statePrefs.contains("STATUS")) {
            retVal = PlaylistStatus.valueOf(statePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }
    
    /**
     * Sets the input for a later EXPAND or SAVE without running LOAD.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }
    
    /**
     * Null list or null or empty filename gives ERROR_SAVING before any write. On success
     * PLAYLIST_SAVED carries the filename; an IOException is logged and broadcast as ERROR_SAVING.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in loader so cancel paths can reach it, though onDestroy skips it while the
        // status is SAVING.
        loader = new PlaylistStore(list);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent msgIntent = new Intent();
            msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * commit is synchronous, so the new status is readable through readStatus before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences statePrefs = getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager", MODE_PRIVATE);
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
        msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(msgIntent);
    }
    /**
     * Based only on the stored value, so these report the last run's status even when the service
     * is not running.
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
        // Destroy cancels a pending or running load but spares a save in progress.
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
            if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // One day by default.
                long maxAge = intent.getLongExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist list = loadPlaylist(filename, maxAge);
                    // Any cancel sign, from the flag, the loader or the builder, takes precedence,
                    // so a list loaded just before CANCEL is discarded.
                    if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The broadcast carries the current status: NOT_FOUND, STALE,
                        // ERROR_LOADING, or LOADING left by a failed or cancelled store.
                        if (list == null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
                            msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(msgIntent);
                        } else {
                            if (list != null) {
                                Intent msgIntent = new Intent();
                                msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers see it through
                                // getCurrentPlaylist.
                                currentPlaylist = list;
                                msgIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(msgIntent);
                            }
                        }
                    }
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist retVal = null;
                Playlist list = currentPlaylist;
                if (list == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String id = list.getId();
                    // Missing extras leave an id of 0, and Resources.getStringArray throws
                    // NotFoundException for an unknown id, so all four must be given.
                    int filesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so asking to save without one yields
                    // ERROR_SAVING; an empty filename skips the save.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked only before building; a cancel during the build is caught through
                    // expander.isCancelled.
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
                                msgIntent.setAction("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the current playlist before the broadcast and before
                                // the optional save, which writes this same object.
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
            } else if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist then sets SAVING again or ERROR_SAVING after validating its
                // arguments.
                setStatus(PlaylistStatus.SAVING);
                Playlist list = currentPlaylist;
                String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                savePlaylist(list, filename);
            } else if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread ahead of the worker queue, which is how CANCEL can interrupt a job
     * already in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("fr.NortaLia.Quran.Audio.Audio25673.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) loader.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still handed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
