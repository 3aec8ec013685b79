/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. Each step records a PlaylistStatus in
 * the status field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers without binding to the service. The static currentPlaylist
 * links the actions: a load fills it, an expand rebuilds it with tracks from string-array
 * resources, and a save writes it out. A cancel intent is caught in onStartCommand on the main
 * thread and flags the running PlaylistStore or PlaylistBuilder.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio26665_PlaylistManager extends IntentService
{
	/**
	 * Name of the private SharedPreferences file holding the persisted status; readStatus and
	 * setStatus must both use it.
	 */
	private static final String PreferenceKey = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager";
	private static final String StatusKey = "STATUS";

	/**
	 * Request actions; onHandleIntent and onStartCommand compare them with equals, so an intent
	 * with any other action does nothing.
	 */
	private static final String LoadAction = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.action.LOAD";
	private static final String ExpandAction = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.action.EXPAND";
	private static final String SaveAction = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.action.SAVE";
	private static final String CancelAction = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent back to listeners; every broadcast here also carries
	 * Intent.CATEGORY_DEFAULT.
	 */
	private static final String PlaylistLoadedAction = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PlaylistNotLoadedAction = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistExpandedAction = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistSavedAction = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PlaylistErrorAction = "fr.NortaLia.Quran.Audio.Audio26665.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used both in requests and in broadcasts; unlike the actions they carry no
	 * per-class prefix.
	 */
	private static final String PlaylistManagerFilenameExtra = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME";
	private static final String PlaylistManagerStatusExtra = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS";
	private static final String PlaylistManagerPlaylistIdExtra = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long by the load branch; a value of zero or less turns off the staleness check in
	 * loadPlaylist.
	 */
	private static final String PlaylistManagerAllowedIntervalExtra = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PlaylistManagerFilesResIdExtra = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID";
	private static final String PlaylistManagerTitlesResIdExtra = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PlaylistManagerDescriptionsResIdExtra = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PlaylistManagerTrackTypesResIdExtra = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PlaylistManagerSaveAfterExpandingExtra = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day.
	private static final long AllowedIntervalMillis = 86400000L;

	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * it is only ever set to true, so later loads, and expands of an existing playlist, handled by
	 * this instance take their cancelled branch.
	 */
	private volatile boolean cancelled;
	
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name
     * into the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Store of the current load or save, kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile PlaylistStore playlistFile;
    
    /**
     * Builder of the current expand, kept so it can be cancelled from another thread.
     */
    private volatile PlaylistBuilder expander;
    
    /**
     * Playlist shared by every instance and by callers of the static accessors; a successful load
     * or expand replaces it and a save writes it.
     */
    private static Playlist currentPlaylist;

    static
    {
        currentPlaylist = null;
    }
    
	public Audio26665_PlaylistManager()
	{
		super("Audio26665_PlaylistManager");
	}
	
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it is fresh, otherwise null with a status saying why.
     * Example with a limit of 86,400,000: a file stamped 90,000,000 ms before the read gives a
     * span of 90,000,000, over the limit, so the status is STALE; a timestamp after now gives a
     * negative span and is stale too. When the store flags cancellation or failure without
     * throwing, no status is set and it stays LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long allowedTimeSpanMillis)
    {
    	this.playlistFile = new PlaylistStore();

    	Playlist result = null;
    	
    	if (playlistFile != null)
    	{
    		try
    		{
    			// The clock is read before the load, so reading time does not count towards the
    			// file's age.
    			long dateMillisecs = System.currentTimeMillis();
    			
    			this.playlistFile.load(this, playlistFilename);
    			if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed())
    			{
    				// Cancelled or error occurred.
    			}
    			else
    			{
	    			long timeSpanMillis = dateMillisecs - this.playlistFile.timestamp;
	    			
	    			if (allowedTimeSpanMillis > 0L && (timeSpanMillis < 0 || timeSpanMillis > allowedTimeSpanMillis))
	    			{
	    				// Playlist is stale.
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else
	    			{
	
	    				result = this.playlistFile.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			}
    			}
    		}
    		catch (FileNotFoundException e)
    		{
    			// FileNotFoundException extends IOException and is caught first, so a missing file
    			// gets NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
        		// Error reading from playlist file.
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Static so any Context can read the status an instance stored; returns UNKNOWN when nothing
     * is stored. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences storedStatus = context.getSharedPreferences(PreferenceKey, Context.MODE_PRIVATE);

		if (storedStatus != null && storedStatus.contains(StatusKey))
		{
			String statusName = storedStatus.getString(StatusKey, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a new PlaylistStore and announces the result. A null playlist or
     * a null or empty filename skips the write, leaving success false, so the method ends in
     * ERROR_SAVING with an error broadcast; an IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
    	boolean success = false;
    	
    	if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
    	{

    		setStatus(PlaylistStatus.SAVING);
        	this.playlistFile = new PlaylistStore(playlist);
        	if (this.playlistFile != null)
        	{
        		try
        		{
        			this.playlistFile.save(this, playlistFilename);
        			// Set only after save returns, so any exception leaves it false.
        			success = true;
        		}
        		catch (IOException e)
        		{
            		// Error writing to playlist file.
        			e.printStackTrace();
        		}

        		if (success)
        		{
        			setStatus(PlaylistStatus.SAVED);
                	Intent savedIntent = new Intent();
                	savedIntent.setAction(PlaylistSavedAction);
                	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The saved broadcast carries only the filename; the saved playlist is the
                	// static current playlist at this point.
                	savedIntent.putExtra(PlaylistManagerFilenameExtra, playlistFilename);

                	sendBroadcast(savedIntent);

        		}
        	}
    	}
    	
    	if (!success)
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFilename, null);
		}
    }

    /**
     * Updates the in-memory status and persists it; commit writes synchronously on the worker
     * thread, so the new value is stored before any broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	this.status = newStatus;
    	
		final SharedPreferences preferences = this.getSharedPreferences(PreferenceKey, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(StatusKey, newStatus.name());

				editor.commit();
			}
		}
    }

    /**
     * The status extra reflects the status the caller already set, which is why each caller calls
     * setStatus first; filename and id extras are added only when non-null, so receivers may find
     * either missing.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(PlaylistErrorAction); //sets the action attribute of this intent.
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(PlaylistManagerStatusExtra, this.status.name());
    	if (playlistFilename != null)
    	{
        	errorIntent.putExtra(PlaylistManagerFilenameExtra, playlistFilename);
    	}
    	if (playlistId != null)
    	{
        	errorIntent.putExtra(PlaylistManagerPlaylistIdExtra, playlistId);
    	}

    	sendBroadcast(errorIntent);
    }
    
    /**
     * These helpers read the persisted status, not the field, so they answer for whichever
     * instance stored it last; UNKNOWN gives false for each.
     */
    static boolean isExpanding(ContextWrapper owner)
    {
    	boolean result;
    	
        PlaylistStatus status = readStatus(owner);
        result = (status == PlaylistStatus.EXPANDING);
        
        return result;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper owner)
    {
    	boolean result;
    	
        PlaylistStatus status = readStatus(owner);
        result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        
        return result;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper owner)
    {
    	boolean result;
    	
        PlaylistStatus status = readStatus(owner);
        result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        
        return result;
    }
	@Override
	public void onCreate()
	{
		super.onCreate();
		
	}

	/**
	 * Marks a pending or running load as cancelled and cancels a pending or running expand before
	 * teardown; the store is left alone while the status is SAVING, so a write in progress is not
	 * interrupted.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
		{
			this.playlistFile.state = TaskState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread for each queued intent in turn; a null intent or an unknown action
	 * does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LoadAction.equals(action))
			{
				// LOADING is stored before the filename check, so pollers see the load as started
				// even if it fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PlaylistManagerFilenameExtra);
				
				// Without the extra the limit is one day; a caller can pass 0 to accept a file of
				// any age.
				long allowedIntervalMillis = intent.getLongExtra(PlaylistManagerAllowedIntervalExtra, AllowedIntervalMillis);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, allowedIntervalMillis);

				// Checked after the load returns: a cancel arriving during loadPlaylist overrides
				// whatever status it set, even FRESH, and the loaded playlist is discarded.
				if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							// Broadcast Success Intent.
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PlaylistLoadedAction);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed or stale load keeps the
							// previous playlist.
							currentPlaylist = newPlaylist;
							playlistLoadedIntent.putExtra(PlaylistManagerFilenameExtra, filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						//sends data to broadcast receivers.
						notLoadedIntent.setAction(PlaylistNotLoadedAction); //sets the action attribute of this intent.
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the store flagged failure without throwing.
						notLoadedIntent.putExtra(PlaylistManagerStatusExtra, this.status.name());
						notLoadedIntent.putExtra(PlaylistManagerFilenameExtra, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ExpandAction.equals(action))
			{
				// Builds a playlist keeping the current one's id, name, description, category,
				// author and options plus tracks from four string-array resources, then makes it
				// current and may save it.
				setStatus(PlaylistStatus.EXPANDING);

				// The local shadows the static field, so the branch works on one snapshot even if
				// setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null)
				{
					Playlist newPlaylist = null;
					
					// Captured before building so every error broadcast below names the playlist
					// being expanded.
					String errorPlaylistId = currentPlaylist.getId();
					
					// Each id defaults to 0 when its extra is missing; getStringArray throws
					// Resources.NotFoundException for an id naming no array.
					int filesResId = intent.getIntExtra(PlaylistManagerFilesResIdExtra, 0);
					int titlesResId = intent.getIntExtra(PlaylistManagerTitlesResIdExtra, 0);
					int descriptionsResId = intent.getIntExtra(PlaylistManagerDescriptionsResIdExtra, 0);
					int trackTypesResId = intent.getIntExtra(PlaylistManagerTrackTypesResIdExtra, 0);
					String filename = intent.getStringExtra(PlaylistManagerFilenameExtra);
					// A missing filename passes the first test, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistManagerSaveAfterExpandingExtra, false);

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								this.expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
								if (this.expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									newPlaylist = this.expander.setDescription(currentPlaylist.getDescription())
											.setCategory(currentPlaylist.getCategory())
											.setAuthor(currentPlaylist.getAuthor())
											.setOptions(currentPlaylist.getOptions())
											.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel reaching the builder during build wins over any result it returned;
					// otherwise a null result counts as an expand error.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PlaylistExpandedAction);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so getCurrentPlaylist already
							// returns the expanded playlist when receivers get it.
							setCurrentPlaylist(newPlaylist);
							playlistExpandedIntent.putExtra(PlaylistManagerPlaylistIdExtra, newPlaylist.getId());
							sendBroadcast(playlistExpandedIntent);
						}

						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so listeners get that and then a
							// saved or error broadcast for the same playlist.
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				}
				else
				{
					// With no current playlist the error broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SaveAction.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current now; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PlaylistManagerFilenameExtra));
			}
			else if (CancelAction.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * takes effect while an earlier intent is still being handled; the cancel intent is still
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (CancelAction.equals(action))
			{
				this.cancelled = true;
				
				if (this.playlistFile != null)
				{
					this.playlistFile.state = TaskState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
