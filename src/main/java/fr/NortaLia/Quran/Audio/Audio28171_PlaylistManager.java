/*
 * Runs playlist work as requests queued on one background worker. A LOAD request reads a stored
 * playlist and keeps it only if it is recent enough. An EXPAND request builds a full track list
 * from the in-memory playlist and four string-array resources, and a SAVE request writes the
 * in-memory playlist to a file. Each outcome updates the static playlist shared with the package,
 * a status field that is also persisted to private preferences, and a broadcast naming the result.
 * A CANCEL request is handled in onStartCommand on the main thread, so it can stop the store or
 * builder while the worker is still busy.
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
 * As an IntentService, each handled intent runs to completion on one worker thread before the next
 * starts, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio28171_PlaylistManager extends IntentService {
	//////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////

    private volatile boolean cancelled;
    /**
     * Volatile because the worker writes it through setStatus while onDestroy reads it on the main
     * thread; it also supplies the STATUS extra of the broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the store of the latest load or save, so a CANCEL request or onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile PlaylistStore store;
    /**
     * Holds the builder of the latest expansion, so a CANCEL request or onDestroy can call
     * cancel() on it while build() runs on the worker.
     */
    private volatile PlaylistBuilder expander;

    // The playlist currently held in memory.
    private static Playlist playlist;

    /**
     * Returns null until a successful LOAD or EXPAND, or a setPlaylist call, has stored a
     * playlist.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    //////////////////////////////////////////////
    // Category: Service lifecycle
    //////////////////////////////////////////////

    public Audio28171_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio28171_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
	}

    @Override public void onDestroy() {
        // A store is left alone while a save is under way, so destroying the service does not cut
        // a write short; a pending or running load is cancelled by setting its state.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
	}

    /*
     * This event is put in the service's queue and is run asynchronously in a background thread.
     * This event should not return until the task is actually finished.
     */
    @Override protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and an action that matches no branch does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            //
            // IO OPERATIONS
            //
            if ("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours; zero or less turns the age check in
                // loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; on a
                    // cancelled or failed store it returns null and leaves the status at LOADING.
                    loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancelled during operation?
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation takes priority over any result, so a playlist read just
                        // before a CANCEL is dropped and the shared playlist is kept.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on this path; the status stays
                            // FRESH as set by loadPlaylist.
                            playlist = loadedPlaylist;
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason nothing was loaded, for example STALE for a
                        // file older than maxAgeMillis.
                        broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.action.SAVE".equals(action)) {
                // Once SAVING is set, onDestroy no longer cancels the store.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // Saves the playlist that is shared at this moment, which may still be null.
                savePlaylist(playlist, filename); // This will broadcast an error for us if necessary.
            }
            //
            // CPU OPERATIONS
            //
            else if ("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.action.EXPAND".equals(action)) {
                // While EXPANDING is persisted, isLoading and isSaving both report true.
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local, so a setPlaylist call from another thread cannot
                // change the base mid-expansion.
                final Playlist basePlaylist = playlist;
                // Playlist found?
                if (basePlaylist != null) {
                    Playlist expansion = null;
                    final String baseId = basePlaylist.getId();
                    final int playlistFilesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleFormatResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionFormatResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeFormatResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = ( "".equals(filename) ? false : intent.getBooleanExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
                    // Cancelled before starting?
                    if (cancelled) {
                        // A CANCEL received earlier ends the request before any builder is
                        // created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                        return;
                    } else {
                        final Resources r = getResources();
                        // Not sure if getResources can ever be null, but let's be sure...
                        if (r != null) {
                            // Stored in the field before build() runs, so a CANCEL can reach it.
                            expander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName());
                            if (expander != null) {
                                final String fileTemplates[] = r.getStringArray(playlistFilesResId);
                                final String titleTemplates[] = r.getStringArray(titleFormatResId);
                                final String descriptionTemplates[] = r.getStringArray(descriptionFormatResId);
                                final String trackTypeTemplates[] = r.getStringArray(trackTypeFormatResId);

                                // Description, category, author and options are copied from the
                                // base; the tracks come from the four resource arrays.
                                expansion = expander
                                                .setDescription(basePlaylist.getDescription())
                                                .setCategory(basePlaylist.getCategory())
                                                .setAuthor(basePlaylist.getAuthor())
                                                .setOptions(basePlaylist.getOptions())
                                                .addTracks(fileTemplates, titleTemplates, descriptionTemplates, trackTypeTemplates)
                                                .build();
                            }
                        }
                    }
                    // Cancelled during operation?
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled builder overrides any result, so the shared playlist is not
                        // replaced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (expansion != null) {
                        // If saveAfter is set, savePlaylist then moves the status on to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expansion != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = expansion;
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", expansion.getId());
                            sendBroadcast(broadcast);
                        }
                        // If requested, save the expanded playlist
                        if (saveAfter) {
                            savePlaylist(expansion, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
		}
	}

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a CANCEL takes effect at once even while
        // onHandleIntent is busy with an earlier request.
        if (intent != null && "fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // Stop the internal store/expander work if it is running.
            if (store != null) store.state = TaskState.CANCELLED;
            if (expander != null) expander.cancel();
            // onDestroy then cancels any store or builder that is still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

	//////////////////////////////////////////////
	// Category: Logic
	//////////////////////////////////////////////

    /**
     * Attempts to load a Playlist from disk.
     *
     * @param filename The filename of the playlist to load.
     * @param maxAgeMillis The max age of the stored playlist, in milliseconds. If <= 0, age will be ignored.
     * @return A Playlist object if successful, unless the stored playlist is older than allowed by maxAgeMillis. A return value of null means the playlist could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();	// Set "now" BEFORE loading the file, in case it takes a while.
                store.load(this, filename);
                // Neither cancelled nor failed while loading?
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: now 100000 and a stored timestamp of 40000 give an age of 60000 ms,
                    // within the default limit; a timestamp later than now gives a negative age
                    // and counts as stale.
                    long age = (now - store.timestamp);
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass; in the other order the second catch would be unreachable and
                // would not compile.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is stale, missing, unreadable, failed or cancelled; the last two
        // leave the status unchanged.
        return result;
    }

    /**
     * Saves a playlist to a file. On failure, an error is broadcast.
     *
     * @param playlist A Playlist to save to disk.
     * @param filename The filename of the playlist to save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename goes straight to the error tail.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store makes cancel and onDestroy act on this write instead of an
            // earlier load.
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // The early return skips the ERROR_SAVING tail, which handles both bad input and
                // an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	//////////////////////////////////////////////
	// Category: State management
	//////////////////////////////////////////////

    /**
     * Sets the current status and persists it in the shared preferences.
     * @param newStatus The new status to set.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first, so a broadcast sent right afterwards carries the new status.
        this.status = newStatus;
        // The preferences file is named after this manager, so each manager class keeps its own
        // persisted status.
        SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // this returns.
                e.commit();
            }
        }
    }

    /**
     * Reads STATUS from the field, so callers set the failure status first; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * Works from any context without a running service because it reads the persisted status.
     */
    static boolean isExpanding(final ContextWrapper cxt) {
        final PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for LOADING and also for EXPANDING.
     */
    static boolean isLoading(final ContextWrapper cxt) {
        final PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper cxt) {
        final PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the shared playlist without a broadcast or persisted status; the next EXPAND or
     * SAVE uses it.
     */
    static void setPlaylist(final Playlist playlist) {
        Audio28171_PlaylistManager.playlist = playlist;
    }

    /**
     * Retrieves the persisted status.
     * @param c The current {@link ContextWrapper}.
     * @return The current status.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        // UNKNOWN is returned when no status has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences("fr.NortaLia.Quran.Audio.Audio28171.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for text that is not a constant name;
            // setStatus stores only name() values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
