/*
 * Handles playlist requests one at a time on a worker thread. LOAD accepts a stored playlist only
 * when its age is within a limit. EXPAND fills in tracks for the in-memory playlist from four
 * string-array resources and can save the result, and SAVE writes the in-memory playlist out. Each
 * step updates the static shared playlist, a status kept both in a field and in private
 * preferences, and a broadcast that reports the outcome. CANCEL is handled in onStartCommand on
 * the main thread, which lets it flag and stop the running store or builder before the worker
 * finishes.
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
 * Handles loading, expanding and saving of the playlist on disk and in memory.
 */
public class Audio28211_PlaylistManager extends IntentService {
	//////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////

    private volatile boolean cancelled;
    /**
     * Volatile since setStatus writes it on the worker and onDestroy reads it on the main thread;
     * it also supplies the STATUS extra of the broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the store of the most recent load or save, so CANCEL handling and onDestroy can mark
     * it cancelled.
     */
    private volatile PlaylistStore store;
    /**
     * Holds the builder of the most recent expansion, so the main thread can cancel it while
     * build() runs on the worker.
     */
    private volatile PlaylistBuilder expander;

    // The playlist currently held in memory.
    private static Playlist playlist;

    /**
     * Gives null until a successful LOAD or EXPAND, or setPlaylist, has stored a playlist.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    //////////////////////////////////////////////
    // Category: Service lifecycle
    //////////////////////////////////////////////

    public Audio28211_PlaylistManager() {
        // The IntentService constructor expects a name used for the worker thread.
        super("Audio28211_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
	}

    @Override public void onDestroy() {
        // A save in progress is not interrupted by destruction; a pending or running load is
        // cancelled through its state.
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
        // A null intent is skipped, and an unmatched action does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            //
            // IO OPERATIONS
            //
            if ("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // Default of 86400000 ms, which is 24 hours; zero or less disables the age check.
                final long maxAgeMillis = intent.getLongExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    // Inside loadPlaylist the status becomes FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING, but a cancelled or failed store leaves it at LOADING and
                    // returns null.
                    loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancelled during operation?
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // A cancel beats any result, so a playlist read just before a CANCEL is
                        // discarded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the only path in LOAD that replaces the shared playlist; the
                            // status remains FRESH.
                            playlist = loadedPlaylist;
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the empty result, for example NOT_FOUND when the
                        // file does not exist.
                        broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.action.SAVE".equals(action)) {
                // From here on, onDestroy does not cancel the store.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // Uses the shared playlist as it is now, which may be null.
                savePlaylist(playlist, filename); // This will broadcast an error for us if necessary.
            }
            //
            // CPU OPERATIONS
            //
            else if ("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.action.EXPAND".equals(action)) {
                // isLoading and isSaving both read EXPANDING as true.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the base fixed even if setPlaylist runs elsewhere during
                // expansion.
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
                    // Saving is off for an empty filename; with a null filename the flag is still
                    // read, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = ( "".equals(filename) ? false : intent.getBooleanExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
                    // Cancelled before starting?
                    if (cancelled) {
                        // A prior CANCEL stops the request before any builder exists.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                        return;
                    } else {
                        final Resources r = getResources();
                        // Not sure if getResources can ever be null, but let's be sure...
                        if (r != null) {
                            // Assigned to the field before build(), so a CANCEL can cancel it.
                            expander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName());
                            if (expander != null) {
                                final String fileTemplates[] = r.getStringArray(playlistFilesResId);
                                final String titleTemplates[] = r.getStringArray(titleFormatResId);
                                final String descriptionTemplates[] = r.getStringArray(descriptionFormatResId);
                                final String trackTypeTemplates[] = r.getStringArray(trackTypeFormatResId);

                                // Description, category, author and options come from the base
                                // playlist; tracks come from the resource arrays.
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
                        // A cancelled builder wins over any result, and the shared playlist stays
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (expansion != null) {
                        // With saveAfter set, the later savePlaylist moves the status on to SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expansion != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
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
                        // Reached when there were no Resources or build() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
		}
	}

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before queuing, so a CANCEL acts immediately even while an earlier request is being
        // handled.
        if (intent != null && "fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // Stop the internal store/expander work if it is running.
            if (store != null) store.state = TaskState.CANCELLED;
            if (expander != null) expander.cancel();
            // onDestroy then cancels any store or builder still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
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
                    // Example: now 100000 and a timestamp of 40000 give an age of 60000 ms, within
                    // the default limit; a future timestamp gives a negative age and counts as
                    // stale.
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
                // This catch must precede the IOException one, since FileNotFoundException is a
                // subclass; in the other order the compiler rejects the second catch as
                // unreachable.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for stale, missing, unreadable, failed or cancelled loads; the last two do not
        // change the status.
        return result;
    }

    /**
     * Saves a playlist to a file. On failure, an error is broadcast.
     *
     * @param playlist A Playlist to save to disk.
     * @param filename The filename of the playlist to save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename falls through to the error tail.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store becomes the target of cancel and onDestroy in place of an earlier
            // load.
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // Returning here skips the ERROR_SAVING tail shared by bad input and an
                // IOException.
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
        // The field is set first, so any broadcast sent next carries this status.
        this.status = newStatus;
        // The file name is specific to this manager, so its status does not mix with other
        // managers'.
        SharedPreferences prefs = getSharedPreferences("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                // commit is synchronous, so readStatus sees the value as soon as this returns.
                e.commit();
            }
        }
    }

    /**
     * STATUS comes from the field, so callers set the failure status before calling; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted status, so no service instance is needed.
     */
    static boolean isExpanding(final ContextWrapper cxt) {
        final PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for LOADING and also for EXPANDING.
     */
    static boolean isLoading(final ContextWrapper cxt) {
        final PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper cxt) {
        final PlaylistStatus status = readStatus(cxt);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the shared playlist without a broadcast or persisted status; the next EXPAND or SAVE
     * works on it.
     */
    static void setPlaylist(final Playlist playlist) {
        Audio28211_PlaylistManager.playlist = playlist;
    }

    /**
     * Retrieves the persisted status.
     * @param c The current {@link ContextWrapper}.
     * @return The current status.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        // UNKNOWN when nothing has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences("fr.NortaLia.Quran.Audio.Audio28211.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for text that is not a constant name;
            // setStatus writes only name() values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
