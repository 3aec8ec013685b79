/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping a single process-wide current playlist in a static field. LOAD reads a stored playlist
 * and accepts it only when it is young enough. EXPAND rebuilds the current playlist with tracks
 * from four string-array resources and can save it afterwards. SAVE writes the current playlist to
 * a file. Each step writes its status to private shared preferences, which static helpers read
 * from any Context, and each outcome is announced by a broadcast carrying the filename, playlist
 * id or status.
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

public class Audio28287_PlaylistManager extends IntentService 
{
	/**
	 * Holds the store or builder the worker is using right now; volatile because onStartCommand
	 * and onDestroy read it on the main thread to cancel that work.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance and is shared across the process; LOAD
	 * and EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio28287_PlaylistManager() 
	{
		super("Audio28287_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load finished and the file is young enough. Otherwise it
	 * returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or the
	 * caller's LOADING if the store reports cancelled or failed.
	 */
	private Playlist loadPlaylist (final String filename, final long maxFileAge) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long currTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// There's nothing to do here.
				} else {
					// Example: with the default limit of 86,400,000 ms, a file stamped 25 hours
					// earlier has an age of 90,000,000 ms and is STALE. A timestamp later than
					// currTime gives a negative age, which is also STALE unless the limit is
					// non-positive.
					long fileAge = currTime - playlistStore.timestamp;
					// A non-positive maximum age means any file age is accepted.
					if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE); 
					}
				}
			} 
			catch (FileNotFoundException ex) {
				// This exception subclasses IOException and is caught first, so a missing file is
				// reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value in these preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing or the write
	 * throws, control falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (final Playlist playlist, final String filename) {
		if (playlist != null&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedBroadcastIntent = new Intent();
					savedBroadcastIntent.setAction("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcastIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedBroadcastIntent);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				} 
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the field first, because broadcastError reads it. commit writes synchronously, so a
	 * later readStatus sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", newStatus.name());
				preferencesEditor.commit();
			}
		}
	}
	
	private void broadcastError (final String filename, final String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING makes isLoading and isSaving report true, as well as isExpanding.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	
	@Override 
    public void onCreate() 
    {
    	super.onCreate();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Playlist playlist = null;
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms, one day. A caller can pass zero or less to accept
				// a file of any age.
				final long maxFileAge = intent.getLongExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxFileAge);
					// Cancellation takes precedence over a loaded playlist, which is then dropped.
					// A cancelled builder left over from an earlier EXPAND on this instance also
					// counts.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedBroadcastIntent = new Intent();
							loadedBroadcastIntent.setAction("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedBroadcastIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedBroadcastIntent);
						}
					} else {
						// The STATUS extra tells receivers why the load failed, or still reads
						// LOADING after a store that reported failure.
						Intent unableToLoadbroadcastIntent = new Intent();
						unableToLoadbroadcastIntent.setAction("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						unableToLoadbroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						unableToLoadbroadcastIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS", status.name());
						unableToLoadbroadcastIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(unableToLoadbroadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist already in memory, so LOAD or setCurrentPlaylist must come
				// first. Without one, the branch ends in ERROR_EXPANDING with no id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.getId();
					final int filesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here, so a null filename passes.
					// savePlaylist then rejects it and reports ERROR_SAVING after a successful
					// expand.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL can reach the builder during the
							// build. The source id, name, description, category, author and
							// options carry over to the new playlist.
							playlistExpander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getName());
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = playlistExpander.setDescription(sourcePlaylist.getDescription()).setCategory(sourcePlaylist.getCategory()).setAuthor(sourcePlaylist.getAuthor()).setOptions(sourcePlaylist.getOptions()).addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel during the build discards whatever build
					// returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedBroadcastIntent.putExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(expandedBroadcastIntent);
						}
						// Receivers get PLAYLIST_EXPANDED first, and then PLAYLIST_SAVED or an
						// error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread while onHandleIntent may be busy, which lets a CANCEL reach the work
	 * in progress. The intent is still passed to super and later arrives at the empty CANCEL
	 * branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null)
			{
				if ("fr.NortaLia.Quran.Audio.Audio28287.PlaylistManager.action.CANCEL".equals(action))
				{
					// Both the flag and the objects are marked because the branches test different
					// ones; for example, EXPAND tests the flag before building and the builder
					// after.
					cancelled = true;
					if (playlistStore != null) {
						playlistStore.state = TaskState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() 
	{
		// A store is not cancelled while the status is SAVING, so a write under way is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
}
