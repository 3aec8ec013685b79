/*
 * Runs playlist work as a queued background service: each LOAD, EXPAND or SAVE intent is handled
 * in turn on the IntentService worker thread, and its outcome is reported by a broadcast intent.
 * LOAD accepts a stored playlist from PlaylistStore only if it is young enough. EXPAND rebuilds
 * the current playlist with tracks from string-array resources through PlaylistBuilder, and SAVE
 * writes the current playlist back. The result lives in a static field shared with other classes,
 * and each status change is also stored in SharedPreferences for the static queries. CANCEL is
 * caught in onStartCommand on the main thread, ahead of the queue, so it can stop running work.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * an {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio25667_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives any one service instance and is shared with code that calls
     * getCurrentPlaylist and setCurrentPlaylist; this class replaces it only after a successful
     * load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns the store and builder while onStartCommand and
     * onDestroy read them on the main thread to cancel them.
     */
    private volatile PlaylistStore playlistStore;
    /**
     * Holds the builder from the most recent EXPAND; it stays set after that intent finishes and
     * is read by later LOAD checks, CANCEL and onDestroy.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so every LOAD or EXPAND this
     * instance handles afterwards takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read
     * this copy, while other components read the persisted one through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio25667_PlaylistManager() {
        super("Audio25667_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the load is neither cancelled nor failed and the
     * stored timestamp is within maxAgeMilliSecs; otherwise it returns null and leaves the reason
     * in the status. For example, with the default limit of 86,400,000 ms, a file stamped 2 hours
     * earlier has age 7,200,000 and is FRESH, while one stamped 25 hours earlier has age
     * 90,000,000 and is STALE, giving null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        // A new store replaces the field for each load, so a CANCEL or onDestroy arriving
        // meanwhile acts on this load.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {

                // The clock is read before loading, so the time the load itself takes is not
                // counted in the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // If the load was cancelled or failed, do nothing.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    // A timestamp later than now gives a negative age, which counts as STALE
                    // unless the limit is 0 or less.
                    long ageMilliSecs = now - playlistStore.timestamp;
                    // A maxAgeMilliSecs <= 0 means that ANY age is OK.
                    if (maxAgeMilliSecs <= 0 ||
                            (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Any other I/O failure is logged and becomes ERROR_LOADING; in both catch paths
                // the method returns null.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // When the store reports cancelled or failed, no status is set here and the field keeps
        // LOADING from onHandleIntent; the caller decides what to report.
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, from any context, so callers need not bind to
     * the service; with nothing stored it returns UNKNOWN. The preferences name must match the one
     * used in setStatus, and a stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Lets other classes install or clear the shared playlist that EXPAND and SAVE start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException during the save all end as ERROR_SAVING with an error
     * broadcast carrying the filename; exceptions other than IOException are not caught here.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {

                    playlistStore.save(this, filename);
                    // SAVED is stored only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    //  Create and send back an intent, indicating that the playlist
                    // was saved successfully.
                    Intent rspIntent = new Intent();
                    rspIntent.setAction("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    rspIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(rspIntent);

                    // Returning here skips the error path below, which every other outcome falls
                    // through to.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is persisted so that it survives the Service being
    // destroyed and recreated.
    private void setStatus(PlaylistStatus status) {

        // The field is updated first so that broadcastError, which most callers invoke right
        // after, sends the new status.
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is persisted before this method
                // returns and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    // Broadcasts an intent indicating that an error occurred.  Non-null
    // arguments are put into the intent.
    private void broadcastError(String filename, String playlistID) {
        Intent rspIntent = new Intent();
        rspIntent.setAction("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.ERROR");
        rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is taken from the field, so callers must set the status before calling;
        // all errors share one action, and this extra is what tells them apart.
        rspIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            rspIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            rspIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(rspIntent);
    }

    /**
     * Like the two queries below, this reads the persisted status, so it reflects the last status
     * stored by any instance and needs no running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A load still pending or running is cancelled when the service is destroyed, but the
        // store is left alone while the status is SAVING so a write under way is not cut short.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()) ) {
            playlistStore.state = TaskState.CANCELLED;
        }
        // A builder still pending or running is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Handle actions for the Playlist Manager.  Each action sends back a
     * (broadcast) intent indicating its result, whether it was cancelled,
     * or an error occurred.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // onHandleIntent handles one intent at a time on the worker thread, so LOAD, EXPAND and
        // SAVE never overlap within this service; a null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();
            if ("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any check so status queries see the load at once; every
                // outcome below overwrites it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // 24 hours = 86,400,000 ms
                final long maxAgeMilliSecs =
                        intent.getLongExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Create and send back an intent, indicating that the playlist
                        // was NOT loaded successfully.
                        Intent rspIntent = new Intent();
                        // A null playlist without cancellation is reported with the status
                        // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // store reported a failure.
                        rspIntent.setAction("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        rspIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
                        rspIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(rspIntent);
                    } else {
                        // setStatus has already been called (by loadPlaylist).
                        if (playlist != null) {
                            // Create and send back an intent, indicating that the playlist
                            // was loaded successfully.
                            Intent rspIntent = new Intent();
                            rspIntent.setAction("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on this success path, just before
                            // the broadcast, so a receiver calling getCurrentPlaylist gets the new
                            // one.
                            currentPlaylist = playlist;
                            rspIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(rspIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPAND works on the shared playlist; without one it fails at once with
                // ERROR_EXPANDING and a broadcast with no ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read into a local so the whole expansion uses one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist current = currentPlaylist;

                if (current == null) {
                    // Playlist could NOT be expanded;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Get the ID of the current playlist.
                    String playlistID =  current.getId();
                    // Get the other parameters for the expand() operation.
                    int filesResID =
                            intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", 0);
                    // The four resource IDs name the string arrays of files, titles, descriptions
                    // and track types passed to addTracks; each defaults to 0 when its extra is
                    // absent, and getStringArray throws Resources.NotFoundException for an ID that
                    // names no array.
                    int titlesResID =
                            intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID =
                            intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID =
                            intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename =
                            intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs SAVE_AFTER_EXPANDING set to true and a filename that
                    // is not empty; a null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ( !("".equals(filename)) &&
                              intent.getBooleanExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ) ?
                                    true :
                                    false;
                    // A CANCEL received before this point ends the intent with
                    // CANCELLED_EXPANDING; the return skips the expansion and the result reporting
                    // below.
                    if (cancelled) {
                        // Playlist could NOT be expanded;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                        return;
                    } else {
                        // NOTE: The current playlist is replaced by the new one only
                        // if the expansion succeeds.
                        if (current != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder starts from the current playlist's ID and name and
                                // copies its description, category, author and options, so the
                                // result keeps the same ID, with its tracks supplied by addTracks.
                                // Storing it in the field lets onStartCommand and onDestroy cancel
                                // it while build runs.
                                expander =
                                        new PlaylistBuilder(current.getId(), current.getName());
                                if (expander != null) {
                                    String[] files =
                                            resources.getStringArray(filesResID);
                                    String[] titles =
                                            resources.getStringArray(titlesResID);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResID);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResID);
                                    playlist =
                                            expander.setDescription(current.getDescription()).
                                                    setCategory(current.getCategory()).
                                                    setAuthor(current.getAuthor()).
                                                    setOptions(current.getOptions()).
                                                    addTracks(files, titles, descriptions, trackTypes).
                                                    build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during build is reported as CANCELLED_EXPANDING even if
                    // it returned a playlist, and the shared playlist is then left unchanged.
                    if( (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist == null) {
                        // Playlist could NOT be expanded;
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        // EXPANDED is stored and the shared playlist swapped before the broadcast
                        // goes out, so receivers see both.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Create and send back an intent, indicating that the playlist
                        // was expanded successfully.
                        if (playlist != null) {
                            Intent rspIntent = new Intent();
                            rspIntent.setAction("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            rspIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(rspIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, and its own SAVED or
                            // ERROR_SAVING status replaces EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is shared at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME"));
            } else if ("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand() cancels the Service.
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before IntentService queues the intent for
     * the worker, which lets CANCEL act while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            if ("fr.NortaLia.Quran.Audio.Audio25667.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // The flag and the two cancel calls reach the work in progress; stopSelf then ends
                // the service, and onDestroy runs its own cancel checks.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startID);
    }
}
