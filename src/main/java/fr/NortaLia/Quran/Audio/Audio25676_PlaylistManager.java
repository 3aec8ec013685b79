package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles manipulating playlists in the background. This includes:
 * <p><ol>
 * <li>Loading a stored playlist from internal storage
 * <li>Constructing a new playlist from the current one and the string array
 *   resources passed in the intent
 * <li>Writing a playlist back to disk, if desired
 * </ol><p>
 * This is done in a service so that the UI is not blocked during any of these
 * operations.<p>
 * The service is started by one of four separate intent "actions": LOAD,
 * EXPAND, SAVE and CANCEL.  In addition to the standard intent data entries
 * (action, etc.) that are common to all intents, there are also fields in the
 * extras part of the intent (loosely modeling the inputs to a method call).<p>
 * The extras are:
 * <p><ul>
 * <li><code>FILENAME</code>: the file in internal storage used by the
 *   <code>LOAD</code> and <code>SAVE</code> actions, and by
 *   <code>EXPAND</code> when the expanded playlist is to be saved.<p>
 * <li><code>MAX_AGE_MILLISECS</code>: applies only to a load action, and is
 *   optional (the default is 24 hours).  A stored playlist that is older
 *   than this is not used.  A value of zero or less disables the check.<p>
 * <li><code>FILES_RES_ID</code>, <code>TITLES_RES_ID</code>,
 *   <code>DESCRIPTIONS_RES_ID</code> and <code>TRACK_TYPES_RES_ID</code>:
 *   identifiers of the string arrays that hold the file name, title,
 *   description and track type of each track.  Used by <code>EXPAND</code>.
 * <li><code>SAVE_AFTER_EXPANDING</code>: set to <code>true</code> to
 *   save the newly expanded playlist to the file named by
 *   <code>FILENAME</code>.
 * </ul><p>
 * <strong>Broadcasts</strong>
 * <p>
 * Several intent actions are broadcast as status notifications.
 * <ul>
 * <li><code>PLAYLIST_LOADED</code>: the stored playlist was loaded
 *     successfully and is newer than the maximum age, if any, specified
 *     in the original <code>LOAD</code> intent.  The filename is echoed back.
 * <li><code>PLAYLIST_NOT_LOADED</code>: the stored playlist could not be
 *     loaded, usually indicating that <code>EXPAND</code> should be run.
 *     The status and the filename are echoed back.
 * <li><code>PLAYLIST_EXPANDED</code>: the new playlist was generated
 *     successfully; carries the id of the playlist.
 * <li><code>PLAYLIST_SAVED</code>: the playlist was written to disk
 *     successfully; carries the filename.
 * <li><code>ERROR</code>: an operation was cancelled or could not be
 *     completed; carries the status and, if known, the filename or the
 *     playlist id.
 * </ul>
 * <p>
 * The <code>CANCEL</code> action is handled as soon as it arrives in
 * <code>onStartCommand()</code> rather than waiting in the intent queue: it
 * marks the service as cancelled, cancels any running job and stops the
 * service.<p>
 * The status of the service is kept in the shared preferences so that it can
 * be read with the static helpers.
 */

public class Audio25676_PlaylistManager extends IntentService {

    // variables related to internal functionality
    //   status -- is the service performing a task and, if so, which one?
    //   currentPlaylist -- data for the main playlist
    //   storage -- data transfer to/from disk, if any
    //   expander -- builds a new playlist from the current one
    //   cancelled -- has a cancel request been received?
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and is shared through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStore storage;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Can be called from anywhere, e.g., to expand and save the current
     * playlist.
     * @return the current playlist, or <code>null</code> if there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Attempts to load a stored playlist from disk.
     * @param filename the name of the file to be loaded from internal storage
     * @param maxAgeMillis if greater than zero, only playlists that were
     * saved within the last <code>maxAgeMillis</code> are recognized as valid;
     * otherwise, the age is not checked
     * @return the loaded playlist, or <code>null</code> if it could not be
     * used
     */
    private Playlist loadPlaylist(String filename,
        long maxAgeMillis) {

        Playlist result = null;
        // Assigned to the field before load starts, so a CANCEL arriving on the main thread can
        // set its cancelReason during the load.
        storage = new PlaylistStore();
        if (storage != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long timeNow = System.currentTimeMillis();

                // possible results and final "status" from the load call are...
                //   FRESH -- successfully loaded a playlist
                //   NOT_FOUND -- file not found
                //   STALE -- the file was loaded but it was too old
                //   ERROR_LOADING -- the file could not be read
                storage.load(this, filename);
                // If the storage reports cancellation or failure without throwing, no status is
                // set here and the result stays null. The status stays as the caller left it,
                // which is LOADING on the LOAD path.
                if (!storage.isCancelled() &&
                    !storage.hasFailed()) {
                    // With a limit of 86,400,000 (24 h), a timestamp of 1,000 and a time of
                    // 86,401,000 give a difference of 86,400,000. That is still FRESH because the
                    // bound is inclusive; one millisecond more is STALE.
                    long timeDiff = timeNow - storage.timestamp;
                    // A negative difference, meaning a timestamp later than now, counts as STALE
                    // unless a limit of zero or less turns the check off.
                    if ((maxAgeMillis <= 0L) ||
                         (timeDiff >= 0L) && (timeDiff <= maxAgeMillis)) {
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Returns the status of the last request, as stored in the shared
     * preferences.
     * @return the status code
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // set status to UNKNOWN in case there aren't any preferences.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match the ones used in setStatus, or this always
        // returns UNKNOWN.
        SharedPreferences prefs =
            wrapper.getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager",
                   Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so renaming a constant affects values already stored on disk.
            result = PlaylistStatus.valueOf(
                         prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        // The stored status persists after the service stops, so it shows the last recorded state
        // rather than whether a job is running now.
        return result;
    }
    
    /**
     * Modifies the most recent playlist.
     * This provides access to the static data that holds "the" playlist.
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the specified playlist to internal storage.
     * @param playlist the instance to be written to disk
     * @param filename the name of the file to be opened in internal storage
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
        // an error broadcast. Only a completed save returns early.
        if ((playlist != null) &&
            (filename != null) &&
            !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces any storage left from an earlier load, so a later CANCEL or onDestroy acts
            // on this save.
            storage = new PlaylistStore(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // send a broadcast with the results
                Intent broadcast = new Intent();
                broadcast.setAction(
                    "fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // broadcastError reads the status field, so the status must be set before it is called.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the current status so the app is aware of the service's state.
     * @param aStatus the new status of the service
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        // save the new status so others can read it
        SharedPreferences prefs =
            getSharedPreferences("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager",
               Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", aStatus.name());
                // commit() writes synchronously, so getStatus sees the new value once this
                // returns. setStatus is only reached from onHandleIntent, on the worker thread, so
                // the blocking write does not stall the UI.
                edit.commit();
            }
        }
    }

    // shared sequence of broadcasting the status and the filename or
    // playlist id, if any
    //
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(
            "fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
        // Null values are left out. An empty filename is still included.
        if (filename != null) {
            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Indicates whether the service is busy expanding the data from a playlist.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the service is busy loading or expanding the
     * playlist.
     * @return <code>true</code> if the service is busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Indicates whether the service is busy saving or expanding the
     * playlist.
     * @return <code>true</code> if the service is busy
     */    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    public Audio25676_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio25676_PlaylistManager");
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // if there's a job running, make sure it finishes up quickly
        if (status != PlaylistStatus.SAVING) {
            // don't do anything if we're in the middle of saving
            if ((storage != null) &&
                (storage.isPending() ||
                 storage.isRunning())) {
                // Skipped while the status is SAVING, so a write in progress runs to completion.
                // Expansion below is cancelled whatever the status.
                storage.state = TaskState.CANCELLED;
            }
        }
        // the expansion can always be cancelled
        if ((expander != null) &&
            (expander.isPending() ||
             expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
           final String action = intent.getAction();
            // first determine which action was chosen, then validate the
            // required params for that operation, if appropriate
            if ("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports busy from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);
                // load the playlist
                // there's absolutely nothing useful to do if the filename isn't
                // there, so generate an error...
                filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent: 24*60*60*1000 = 86,400,000
                // ms. Passing 0 or a negative value turns the age check off.
                long maxAgeMillis = intent.getLongExtra(
                    "fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24L*60L*60L*1000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist =
                        loadPlaylist(filename, maxAgeMillis);
                    // if the user cancelled, report the cancellation instead
                    // of the result of the load
                    if (cancelled ||
                        ((storage != null) && storage.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        // A cancellation outranks the load result, so even a fresh playlist is
                        // dropped here and currentPlaylist is left unchanged. The expander test
                        // also matches a builder cancelled during an earlier EXPAND on this
                        // instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // load failed?
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bcast = new Intent();
                                bcast.setAction(
                                    "fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers that call
                                // getCurrentPlaylist see the loaded playlist.
                                currentPlaylist = playlist;
                                bcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(bcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the
                            // storage reported a failure without throwing.
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);                        
                        }
                    }
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.action.EXPAND".equals(action)) {
                // extract the fields and create a new instance
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once, so a setCurrentPlaylist call during the build does not change the
                // playlist being expanded.
                Playlist oldPlaylist = currentPlaylist;
                // records the id of the old playlist.  Needed so if the job
                // is cancelled, anyone listening on the broadcast can figure out
                // which playlist was affected.
                String oldId = null;
                if (oldPlaylist == null) {
                    // no current playlist to expand, so just bail.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept in a local so the error broadcasts after the build can still name the
                    // old playlist.
                    oldId = oldPlaylist.getId();
                    // Each id must name a string array resource. A missing extra gives 0, which
                    // names no resource, so getStringArray throws Resources.NotFoundException.
                    int filesId = intent.getIntExtra(
                                   "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID",
                                   0);
                    int titlesId = intent.getIntExtra(
                                   "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID",
                                   0);
                    int descrsId = intent.getIntExtra(
                                   "fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                   0);
                    int typesId = intent.getIntExtra(
                                   "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                   0);
                    // if the filename is blank, we won't save the
                    // newly constructed playlist to disk.
                    filename = intent.getStringExtra(
                                   "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING. An empty filename, or a missing or false flag, skips the save.
                    boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    
                    // Catches a CANCEL that arrived before this intent was taken from the queue.
                    // No builder is created.
                    if (cancelled) {
                        // cancelled before the expansion started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                        return;
                    } else if (oldPlaylist != null) {
                        // build the new playlist from the old one and the
                        // string arrays named in the intent
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the build starts, so a CANCEL or
                            // onDestroy on the main thread can call cancel() on it during the
                            // build. It is built with the old playlist's id and name.
                            expander = new PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getName());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descrs = res.getStringArray(descrsId);
                                String[] types = res.getStringArray(typesId);
                                playlist = expander.setDescription(oldPlaylist.getDescription())
                                                   .setCategory(oldPlaylist.getCategory())
                                                   .setAuthor(oldPlaylist.getAuthor())
                                                   .setOptions(oldPlaylist.getOptions())
                                                   .addTracks(files, titles, descrs, types)
                                                   .build();
                            }
                        }
                    }
                    // did the job finish and return a valid instance?
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancellation is checked before the result, so a playlist returned by a
                        // cancelled builder is thrown away and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(
                                "fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as on load. A later save failure does
                            // not undo this.
                            currentPlaylist = playlist;
                            bcast.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(bcast);
                        }
                        if (saveAfterExpanding) {
                            // Runs after PLAYLIST_EXPANDED is sent, so listeners get that before
                            // PLAYLIST_SAVED or the save error. The status moves from EXPANDED to
                            // SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // something has gone wrong
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when getResources returned null or build() returned null without
                        // a cancellation.
                        broadcastError(null, oldId);
                    }                
                }
            } else if ("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist, so onDestroy already skips cancelling the storage.
                // savePlaylist sets it again once its inputs pass.
                setStatus(PlaylistStatus.SAVING);
                String filename2 =
                    intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this moment, as left by an earlier LOAD or
                // EXPAND or by setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename2);
            } else if ("fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent works
        // through queued intents one at a time on the worker thread. That is why a CANCEL can
        // reach the job that is running now instead of waiting behind it.
        if ((intent != null) &&
            "fr.NortaLia.Quran.Audio.Audio25676.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Once set, this is never cleared in this class, so any later LOAD or EXPAND handled
            // by this instance also reports a cancellation.
            cancelled = true;
            // if there's a job running, make sure it finishes up quickly
            if (storage != null) {
                storage.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // after all that it's finally time to call it quits.
            stopSelf();
        }
        // The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
