package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists and reports the results via broadcasts.
 */
public class Audio26909_PlaylistManager extends IntentService
{
    // Constants

    private static final String ACTION_CANCEL = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.action.CANCEL";
    /**
     * The action strings include the class number, so each manager class only answers intents
     * aimed at it.
     */
    private static final String ACTION_EXPAND = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.action.SAVE";

    /**
     * The broadcast actions also include the class number, so receivers must filter on the actions
     * of the matching class.
     */
    private static final String BROADCAST_ERROR = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The extra keys have no class number and are the same in both manager classes, so callers
     * build the extras the same way for either class.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The preferences file name includes the class number, so each manager class keeps its stored
     * status separately.
     */
    private static final String SHARED_PREFERENCES = "fr.NortaLia.Quran.Audio.Audio26909.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // One day in milliseconds
    private static final long MAX_PLAYLIST_AGE = 86400000L;

////////////////////////////////////////////////////////////////////////////////
//  Variables
////////////////////////////////////////////////////////////////////////////////

    // cancelled => false
    // * Interrupt long-running operations
    //   (Long-running code must check the value of cancelled)
    private volatile boolean cancelled;
    // currentPlaylist => null
    // * The current playlist;
    private static Playlist currentPlaylist;
    // playlistExpander => null
    // * Object used to expand playlists which have not previously been saved to (and loaded from) storage.
    private volatile PlaylistBuilder playlistExpander;
    // playlistStorage => null
    // * Object used to load and save playlists.
    private volatile PlaylistStore playlistStorage;
    // status => PlaylistStatus.UNKNOWN
    // * Current state of this component;
    // * This value will also be stored in a SharedPreferences object and allows
    //   to know if an expansion operation is in progress.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

////////////////////////////////////////////////////////////////////////////////
//  Constructor and methods from the superclass (IntentService)
////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     */
    public Audio26909_PlaylistManager()
    {
        // IntentService uses this name for its worker thread, which handles intents one at a time
        // in arrival order.
        super(Audio26909_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A save in progress is not flagged when status is SAVING. An expansion that is pending or
     * running is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any long-running operations
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning()))
                playlistStorage.state = TaskState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each branch writes the status before it broadcasts, because
     * receivers and broadcastError read that status.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            // ACTION_LOAD
            {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day. A value of 0 or less turns the age check
                // off in loadPlaylist.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
                
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // A cancellation beats a loaded playlist: if a cancel arrived during the read,
                    // the result is dropped. playlistExpander here is whatever the last expansion
                    // in this instance left. cancelled is never set back to false, so after one
                    // cancel every later load in this instance ends here.
                    if ((cancelled) || ((playlistStorage != null) && playlistStorage.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist() see the new one. The status stays FRESH,
                            // as loadPlaylist set it.
                            setCurrentPlaylist(playlist);
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentBroadcast);
                        }
                    }
                    else
                    {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the storage read failed without throwing.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentBroadcast);
                    }
                }
                else
                {
                    // Reached for a null or empty filename.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // ACTION_EXPAND
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the playlist left by an earlier load or expansion. With none,
                // it fails and no id is broadcast.
                Playlist plExpand = getCurrentPlaylist();
                if (plExpand != null)
                {
                    // The id is kept here because currentPlaylist is replaced later in this
                    // branch.
                    String strPlaylistId = plExpand.getId();
                    // Each id defaults to 0 when its extra is absent. Resource id 0 does not
                    // resolve, so getStringArray would throw Resources.NotFoundException, which
                    // means all four extras are required.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A missing filename still sets
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean blnSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // This check runs once, before building. A cancel that arrives during the
                    // build is caught by playlistExpander.isCancelled() below.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plExpand.getId());
                        return;
                    }
                    else if (plExpand != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The id and title come from the current playlist. The other metadata
                            // is copied over, and the tracks come from the four string arrays.
                            playlistExpander = new PlaylistBuilder(plExpand.getId(), plExpand.getName());
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                
                                playlist = playlistExpander.setDescription(plExpand.getDescription()).setCategory(plExpand.getCategory()).setAuthor(plExpand.getAuthor()).setOptions(plExpand.getOptions()).addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A builder cancelled from onStartCommand or onDestroy takes priority over any
                    // playlist it returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, strPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is written before the optional save, which then moves the
                        // status to SAVING and on to SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is set before the broadcast so receivers read the
                            // expanded playlist.
                            setCurrentPlaylist(playlist);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(intentBroadcast);
                        }
                        
                        if (blnSaveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, strPlaylistId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            // ACTION_SAVE
            {
                // Saves the static current playlist. With none, or with a null or empty filename,
                // savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // ACTION_CANCEL
                // Nothing
            }
        }
    }

    /**
     * From IntentService;
     * Handles ACTION_CANCEL immediately, before the intent is queued for onHandleIntent().
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so the cancel reaches work already
        // running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // * cancelled:
            //   Signals long-running operations to stop.
            cancelled = true;
            
            // Storage is flagged through its cancelReason field, and the expander through
            // cancel().
            if (playlistStorage != null)
            {
                playlistStorage.state = TaskState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Asks the service to stop. onDestroy, when it runs, repeats the cancellation for
            // anything still pending or running.
            stopSelf();
        }
        
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

////////////////////////////////////////////////////////////////////////////////
//  Private methods
////////////////////////////////////////////////////////////////////////////////

    /**
     * Send a message via Broadcast that an error has occurred.
     * @param filename Name of the playlist file; can be <code>null</code> with some types of errors.
     * @param playlistId Id of the playlist; can be <code>null</code> with some types of errors.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // EXTRA_STATUS takes the current status, so callers must call updateStatus first. A null
        // filename or id is left out of the intent rather than sent as null.
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intentBroadcast);
    }

    /**
     * The current value of <code>status</code> is saved in a SharedPreferences object.
     * @param newStatus Current status of this component.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        // The field is set first so a broadcast built right after reads the new value.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(KEY_STATUS, newStatus.name());
                // commit() writes synchronously, so readStatus called from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////
//  Other methods
////////////////////////////////////////////////////////////////////////////////

    /**
     * @return Value of <code>currentPlaylist</code>;
     * can be <code>null</code> if no playlist has yet been loaded or expanded.
     */
    static Playlist getCurrentPlaylist()
    {
        // Static, so the playlist outlives this service instance and is shared across the process.
        // The next EXPAND or SAVE starts from it.
        return currentPlaylist;
    }

    /**
     * @param c ContextWrapper instance required to access a SharedPreferences object.
     * @return TRUE indicates that an expansion operation is in progress.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        // Reads the stored status, not the field, so it works without a reference to the service
        // and when no instance is running.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param c ContextWrapper instance required to access a SharedPreferences object.
     * @return TRUE indicates that this service
     * is loading or in the process of expanding a playlist,
     * according to the status stored in the <code>SharedPreferences</code> object.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param c ContextWrapper instance required to access a SharedPreferences object.
     * @return TRUE indicates that this service
     * is saving or in the process of expanding a playlist,
     * according to the status stored in the <code>SharedPreferences</code> object.
     */
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Load the playlist from storage if it is not older than <code>maxPlaylistAge</code>.
     * @param filename Name of the file to load.
     * @return Playlist loaded.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge)
    {
        Playlist playlist = null;
        playlistStorage = new PlaylistStore();
        if (playlistStorage != null)
        {
            try
            {
                // The time is taken before the read, so time spent reading does not add to the
                // age.
                long dtLoading = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // If the read was cancelled or failed without throwing, the status stays LOADING
                // and null is returned.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
                {
                    // Example with the default of one day: saved 25 hours before loading gives
                    // 90,000,000 > 86,400,000, so the result is STALE with no playlist. A savedAt
                    // later than the load time gives a negative value, which is also STALE.
                    long elapsedTime = dtLoading - playlistStorage.timestamp;
                    if ((maxPlaylistAge > 0) && ((elapsedTime < 0) || (elapsedTime > maxPlaylistAge)))
                        updateStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = playlistStorage.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // Swapping the order would not compile.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @param c ContextWrapper instance required to access a SharedPreferences object.
     * @return Status value from a SharedPreferences object.
     */
    static PlaylistStatus readStatus(ContextWrapper c)
    {
        // Returns UNKNOWN when nothing has been stored yet. Stored values are written only by
        // updateStatus as enum names, so valueOf finds them. Any other string would throw
        // IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = c.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(KEY_STATUS))
        {
            String status = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * Set the value of the static variable <code>currentPlaylist</code>.
     * @param playlist New value for <code>currentPlaylist</code>.
     * If <code>null</code> indicates that there is no current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist to storage and broadcast the result.
     * @param filename Name of the file which is saved.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
        // an error broadcast. The filename may be null in that broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            playlistStorage = new PlaylistStore(playlist);
            if (playlistStorage == null)
            {
                return;
            }
            try
            {
                // SAVED and its broadcast follow only a write that returned without throwing.
                playlistStorage.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intentBroadcast);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
