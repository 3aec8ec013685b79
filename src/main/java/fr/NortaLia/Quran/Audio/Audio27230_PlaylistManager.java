package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service handling playlist operations, such as persistence, expanding, etc...
 */
public class Audio27230_PlaylistManager extends IntentService
{
    // IntentService can perform ACTION_LOAD (with the extras EXTRA_PLAYLIST_FILENAME and EXTRA_MAX_AGE_MILLISECS),
    // which loads a playlist file from local persistent storage if it is fresh enough.

    // IntentService can perform ACTION_EXPAND, which expands the current playlist with the string-array
    // resources passed in the extras, and optionally saves the result afterwards.

    // IntentService can perform ACTION_SAVE (with the extra EXTRA_PLAYLIST_FILENAME), which writes the current
    // playlist to a file, so that a later ACTION_LOAD can load it.  The outcome of each operation is reported
    // back via broadcasts.

    private static final String SHARED_PREFERENCES_NAME = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager";
    /**
     * Key under which setStatus persists the status name. readStatus reads it back, so the static
     * queries below work from any component without a reference to this service.
     */
    private static final String SHARED_PREFERENCE_STATUS = "STATUS";

    private static final String ACTION_LOAD = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_WAS_LOADED_FROM_LOCAL_PERSISTENT_STORAGE = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_WAS_NOT_LOADED_FROM_LOCAL_PERSISTENT_STORAGE = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_WAS_EXPANDED = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_WAS_SAVED = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "fr.NortaLia.Quran.Audio.Audio27230.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys serve both incoming requests and outgoing broadcasts. EXTRA_PLAYLIST_FILENAME,
     * for example, is read from ACTION_LOAD and written into the loaded, saved and error
     * broadcasts.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TRACK_PLAYLIST_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SHOULD_SAVE_AFTER_EXPANDING = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day: 24 h * 60 min * 60 s * 1000 ms = 86400000 ms. Used when ACTION_LOAD carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread. volatile makes the write visible across the two.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and can be read through
     * getCurrentPlaylist without a reference to the service.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy can reach the task
     * the worker thread is running and cancel it.
     */
    private volatile PlaylistStore playlistStorage;
    private volatile PlaylistBuilder playlistExpander;

/**
 * The empty constructor required by the system to instantiate the service. 
 */
public Audio27230_PlaylistManager()
{
  // Names the worker thread on which onHandleIntent runs.
  super("Audio27230_PlaylistManager");
}

/**
 * @return the current (i.e. the most recently loaded or expanded) Playlist
 */
/*package*/ static Playlist getCurrentPlaylist ()
{
   return currentPlaylist;
}

/**
 * Attempt to load the Playlist from local persistent storage.
 * @param playlistFileName the name of the file to be loaded
 * @param maxAgeMillisecs the maximum age of the file to be loaded, in milliseconds
 * @return the Playlist that was loaded, or null
 */
private Playlist loadPlaylist (final String playlistFileName, final long maxAgeMillisecs)
{
    Playlist playlist = null;

    communications:
    {
        // 1. Read the PlaylistStore from local persistent storage
        playlistStorage = new PlaylistStore();
        if (playlistStorage != null)
        {
            try
            {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStorage.load (this, playlistFileName);
                // A cancelled or failed read returns null without setting a status, so the
                // caller's LOADING stays in place.
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed())
                {
                    break communications;
                }
                
                // 2. Make sure it is fresh (a non-positive maximum age accepts any age)
                final long ageMillis = currentTimeMillis - playlistStorage.timestamp;
                // Example: with the default 86400000 ms, a file saved 90000000 ms ago is STALE and
                // yields null. A negative age (saved-at time later than now) is also STALE unless
                // the maximum age is non-positive.
                if (maxAgeMillisecs <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillisecs)))
                {
                    // 3. Turn it into a Playlist object
                    playlist = playlistStorage.getPlaylist (this);
                    // 4. Set the status
                    setStatus (PlaylistStatus.FRESH);
                }
                else
                {
                    setStatus (PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // This catch must stay ahead of the IOException one, because IOException is its
                // superclass and the reverse order does not compile.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
    } // communications:


    return playlist;
}

/**
 * @param contextWrapper 
 * @return the persisted playlist status
 */
/*package*/ static PlaylistStatus readStatus (final ContextWrapper contextWrapper)
{
    // Returned when no preferences are available or no status has been persisted yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    communications:
    {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences (SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (null == sharedPreferences)
        {
            break communications;
        }

        if (sharedPreferences.contains (SHARED_PREFERENCE_STATUS))
        {
            final String persistedValueStr = sharedPreferences.getString (SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string must name a PlaylistStatus constant. Renaming a constant makes
            // valueOf throw IllegalArgumentException for a value persisted earlier.
            status = PlaylistStatus.valueOf (persistedValueStr);
        }
    } // communications:

    return status;
}

/**
 * Sets the current playlist.
 * @param playlist 
 */
/*package*/ static void setCurrentPlaylist (final Playlist playlist)
{
    currentPlaylist = playlist;
}


/**
 * Attempt to persist the passed Playlist to local persistent storage.
 * @param playlist the Playlist to be saved
 * @param playlistFileName the name of the file to be saved
 */
private void savePlaylist (final Playlist playlist, final String playlistFileName)
{
    // A missing playlist or a null or empty file name fails before any store is created. The error
    // broadcast then omits the file name extra when it is null.
    if ((null == playlist) || (null == playlistFileName) || ("".equals (playlistFileName)))
    {
        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (playlistFileName, null);
    }
    else
    {
        // Set again here because the expand path calls this method while the status is EXPANDED,
        // not SAVING.
        setStatus (PlaylistStatus.SAVING);
        playlistStorage = new PlaylistStore (playlist);
        if (null == playlistStorage)
        {
            return;
        }

        // Save the PlaylistStore to local persistent storage
        try
        {
            playlistStorage.save (this, playlistFileName);
            // Set before the broadcast so that a receiver calling readStatus sees SAVED.
            setStatus (PlaylistStatus.SAVED);
            // broadcast success
            final Intent playlistSaved = new Intent();
            playlistSaved.setAction (ACTION_PLAYLIST_WAS_SAVED);
            playlistSaved.addCategory (Intent.CATEGORY_DEFAULT);
            playlistSaved.putExtra (EXTRA_PLAYLIST_FILENAME, playlistFileName);
            sendBroadcast (playlistSaved);
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (playlistFileName, null);
        }
    }
}

private void setStatus (final PlaylistStatus status)
{
    // The field feeds EXTRA_STATUS in broadcasts, and the preference copy feeds readStatus.
    this.status = status;

    final SharedPreferences sharedPreferences = getSharedPreferences (SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    if (null != sharedPreferences)
    {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (null != editor)
        {
            editor.putString (SHARED_PREFERENCE_STATUS, status.name());
            // commit() writes synchronously, so the status is stored before the next step runs.
            // Every caller runs on the worker thread, so the blocking write never holds up the
            // main thread.
            editor.commit();
        }
    }
}


private void broadcastError (final String playlistFileName, final String playlistId)
{
    final Intent errorIntent = new Intent();
    errorIntent.setAction (ACTION_ERROR);
    errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
    // Reports the current status field, so each caller sets the status first, and that status
    // names the failure.
    errorIntent.putExtra (EXTRA_STATUS, status.name());
    // A null file name or id leaves that extra out, so receivers must allow for either one being
    // absent.
    if (playlistFileName != null)
    {
        errorIntent.putExtra (EXTRA_PLAYLIST_FILENAME, playlistFileName);
    }
    if (playlistId != null)
    {
        errorIntent.putExtra (EXTRA_TRACK_PLAYLIST_ID, playlistId);
    }
    sendBroadcast (errorIntent);
}

//////////////////////////////// APIs that this Service provides////////////////////////////////////////////

/**
 * @param contextWrapper 
 * @return true: if (and only if) a playlist expansion operation is in progress
 */
/*package*/ static boolean isExpanding (final ContextWrapper contextWrapper)
{
    // Based on the last persisted status rather than a live check. It stays EXPANDING until a
    // later setStatus replaces it.
    return (PlaylistStatus.EXPANDING == readStatus (contextWrapper));
}

/**
 * @param contextWrapper 
 * @return true: if (and only if) a playlist load or expansion operation is in progress
 */
/*package*/ static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper)
{
  final PlaylistStatus status = readStatus (contextWrapper);
  return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
}

/**
 * @param contextWrapper 
 * @return true: if (and only if) a playlist save or expansion operation is in progress
 */
/*package*/ static boolean isSavingOrExpanding (final ContextWrapper contextWrapper)
{
  final PlaylistStatus status = readStatus (contextWrapper);
  return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
}

////////////////////////////////////////////////////////////////////////////////////////////////////////

@Override
public void onCreate()
{
    super.onCreate();
}

@Override
public void onDestroy()
{
    // Cancel any in-progress load or expand operations (a save is left to finish)
    if ((PlaylistStatus.SAVING != status) && (null != playlistStorage) && (playlistStorage.isPending() || playlistStorage.isRunning()))
    {
        playlistStorage.state = TaskState.CANCELLED;
    }

    if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
        playlistExpander.cancel();
    }

    super.onDestroy();
}

@Override
protected void onHandleIntent (final Intent intent)
{
    error:
    {
        // A null intent is ignored, with no status change and no broadcast.
        if (null == intent)
        {
          break error;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals (action))
        {
            // Set before the file name is validated, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus (PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra (EXTRA_PLAYLIST_FILENAME);
            // if the filename provided exists in local persistent storage and is fresh enough (or maxAgeMillisecs is not positive), load it from
            // local persistent storage.  If the filename provided does not exist in local persistent storage,
            // do not load it.
            final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if ((null == playlistFileName) || ("".equals (playlistFileName)))
            {
                setStatus (PlaylistStatus.ERROR_LOADING);
                broadcastError (playlistFileName, null);
            }
            else
            {
                final Playlist playlist = loadPlaylist (playlistFileName, maxAgeMillisecs);
                // Checked after the load finishes. A cancel that arrived meanwhile wins: the
                // loaded playlist is dropped and currentPlaylist keeps its old value.
                if (cancelled || ((null != playlistStorage) && playlistStorage.isCancelled()) || ((null != playlistExpander) && playlistExpander.isCancelled()))
                {
                    setStatus (PlaylistStatus.CANCELLED_LOADING);
                    broadcastError (playlistFileName, null);
                }
                else if (null != playlist)
                {
                    if (null != playlist)
                    {
                        // Broadcast success
                        final Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction (ACTION_PLAYLIST_WAS_LOADED_FROM_LOCAL_PERSISTENT_STORAGE);
                        playlistLoaded.addCategory (Intent.CATEGORY_DEFAULT);
                        // Assigned before sendBroadcast so that a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra (EXTRA_PLAYLIST_FILENAME, playlistFileName);
                        sendBroadcast (playlistLoaded);
                    }
                }
                else // failed to load the passed playlistFileName from local persistent storage
                  {
                    // Broadcast non-success
                    final Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction (ACTION_PLAYLIST_WAS_NOT_LOADED_FROM_LOCAL_PERSISTENT_STORAGE);
                    playlistNotLoaded.addCategory (Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the read reported failure.
                    playlistNotLoaded.putExtra (EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra (EXTRA_PLAYLIST_FILENAME, playlistFileName);
                    sendBroadcast (playlistNotLoaded);
                  }
            }
        }
        else if (ACTION_EXPAND.equals (action))
        {
            setStatus (PlaylistStatus.EXPANDING);
            // A local snapshot, so a setCurrentPlaylist call from another thread cannot swap the
            // playlist partway through the expansion.
            Playlist oldPlaylist = currentPlaylist;
            if (null == oldPlaylist)
            {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, null);
            }
            else
            {
                final String oldPlaylistId = oldPlaylist.getId();
                // Missing extras default to resource id 0, which getStringArray rejects with
                // Resources.NotFoundException. All four ids are therefore required.
                final int filesResId =
                    intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newFileName =
                        intent.getStringExtra (EXTRA_PLAYLIST_FILENAME);
                // An empty file name turns the save off. A null one leaves the flag as sent, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean shouldSaveAfterExpanding =
                        (("".equals (newFileName)) ? false : intent.getBooleanExtra     (EXTRA_SHOULD_SAVE_AFTER_EXPANDING, false));

                final Playlist newPlaylist;
                // A cancel that arrived before this request was handled aborts it before any
                // resource is read.
                if (cancelled)
                {
                    newPlaylist = null;
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, oldPlaylist.getId());
                    return;
                }
                else if (null != oldPlaylist)
                {
                    final Resources resources = getResources();
                    if (null == resources)
                    {
                        newPlaylist = null;
                    }
                    else
                    {
                        // Stored in the field before the build so that onStartCommand can cancel
                        // it while it runs.
                        playlistExpander = new PlaylistBuilder (oldPlaylist.getId(), oldPlaylist.getName());
                        if (null == playlistExpander)
                        {
                            newPlaylist = null;
                        }
                        else
                        {
                            final String[] files = resources.getStringArray (filesResId);
                            final String[] titles = resources.getStringArray (titlesResId);
                            final String[] descriptions = resources.getStringArray (descriptionsResId);
                            final String[] trackTypes = resources.getStringArray (trackTypesResId);
                            newPlaylist = playlistExpander.setDescription (oldPlaylist.getDescription())
                                                                .setCategory (oldPlaylist.getCategory())
                                                                            .setAuthor (oldPlaylist.getAuthor())
                                                                      .setOptions (oldPlaylist.getOptions())
                                                     .addTracks (files,
                                                                titles,
                                                                descriptions,
                                                                trackTypes)
                                                              .build();
                        }
                    }
                }
                else
                {
                    newPlaylist = null;
                }

                // Cancellation wins even over a built playlist, which is then discarded.
                if ((null != playlistExpander) && (playlistExpander.isCancelled()))
                {
                    setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError (null, oldPlaylistId);
                }
                else if (null != newPlaylist)
                {
                    setStatus (PlaylistStatus.EXPANDED);
                    if (null != newPlaylist)
                    {
                        // broadcast success
                        final Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction (ACTION_PLAYLIST_WAS_EXPANDED);
                        playlistExpanded.addCategory (Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so that receivers read the expanded
                        // playlist.
                        currentPlaylist = newPlaylist;
                        playlistExpanded.putExtra (EXTRA_TRACK_PLAYLIST_ID, newPlaylist.getId());
                        sendBroadcast (playlistExpanded);
                    }

                    // save the expanded playlist, as directed by the Intent extras
                    if (shouldSaveAfterExpanding)
                    {
                      savePlaylist (newPlaylist, newFileName);
                    }
                }
                else // failed to expand the passed Playlist object
                {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, oldPlaylistId);
                }
            }
        }
        else if (ACTION_SAVE.equals (action))
        {
            setStatus (PlaylistStatus.SAVING);
            final String playlistFileName = intent.getStringExtra (EXTRA_PLAYLIST_FILENAME);
            // With no current playlist, this ends in ERROR_SAVING and an error broadcast.
            savePlaylist (currentPlaylist, playlistFileName);
        }
        else if (ACTION_CANCEL.equals (action))
        {
            // Nothing to do here: the cancellation has already been
            // performed in onStartCommand.
        }
    } // error:
}

@Override
public int onStartCommand (final Intent intent, final int flags, final int startId)
{
    // onStartCommand runs on the main thread as each start request arrives, while onHandleIntent
    // takes requests one at a time on the worker thread. Acting here lets a cancel reach work that
    // is already running.
    if ((null != intent) && (ACTION_CANCEL.equals (intent.getAction())))
    {
        // cancel all in-process operations (load, expand, etc...)
        // no broadcasts are sent for the cancellation itself
        cancelled = true;
        if (null != playlistStorage)
        {
            playlistStorage.state = TaskState.CANCELLED;
        }
        if (null != playlistExpander)
        {
            playlistExpander.cancel();
        }
        // stopSelf ends the service, which then runs onDestroy.
        stopSelf();
    }

    // The cancel intent is still passed on, and onHandleIntent treats it as a no-op.
    return super.onStartCommand (intent, flags, startId);
}

} // public class Audio27230_PlaylistManager
