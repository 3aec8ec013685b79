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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio31341_PlaylistManager extends IntentService {

	/** SharedPreferences Filename. */
	public static final String PREFS_NAME = "fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager";
	
	/** SharedPreferences Key(s) */
	public static final String PREFS_KEY_STATUS = "STATUS";
	
	// ACTIONS
	
	/** Action to load the specified playlist (from a file). */
	public static final String ACTION_LOAD_PLAYLIST =
			"fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.action.LOAD";
	
	/** Action to expand the current playlist (with tracks). */
	public static final String ACTION_EXPAND_PLAYLIST =
			"fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.action.EXPAND";
	
	/** Action to save the current playlist (to file, including its tracks). */
	public static final String ACTION_SAVE_PLAYLIST =
			"fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.action.SAVE";
	
	/** Action to (attempt to) cancel the current (load, expand, or save)
	 * operation. */
	public static final String ACTION_CANCEL_OPERATION =
			"fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.action.CANCEL";

	// EXTRAS
	
	/** EXTRA to specify the filename to be used (to load, or save). */
	public static final String EXTRA_FILENAME =
			"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME";
	
	/** EXTRA to specify the max age (in milliseconds) for the current playlist
	 * to be considered valid. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** EXTRA to specify the resId of the array containing the files of the
	 * playlist to expand. */
	public static final String EXTRA_FILES_RES_ID =
			"fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID";
	
	/** EXTRA to specify the resId of the array containing the titles of the
	 * playlist to expand. */
	public static final String EXTRA_TITLES_RES_ID =
			"fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID";
	
	/** EXTRA to specify the resId of the array containing the descriptions of
	 * the playlist to expand. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** EXTRA to specify the resId of the array containing the track types
	 * (content types) of the playlist to expand. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** EXTRA to specify the status of the playlist operation. */
	public static final String EXTRA_STATUS =
			"fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS";

	/** EXTRA to specify the ID of the playlist. */
	public static final String EXTRA_PLAYLIST_ID =
			"fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID";

	/** EXTRA to indicate that the playlist should be saved, once expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// BROADCAST ACTIONS
	
	/** Broadcast action sent on successful completion of loading a Playlist. */
	public static final String ACTION_PLAYLIST_LOADED =
			"fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** Broadcast action sent when failed to load the Playlist. */
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast action sent on successful completion of expanding the current
	 * Playlist. */
	public static final String ACTION_PLAYLIST_EXPANDED =
			"fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast action sent on successful completion of saving the current
	 * Playlist. */
	public static final String ACTION_PLAYLIST_SAVED =
			"fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** Broadcast action sent when an error occurs. */
	public static final String ACTION_ERROR =
			"fr.NortaLia.Quran.Audio.Audio31341.PlaylistManager.broadcast.ERROR";


	// Data
	
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	// Current Playlist instance
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Creates the {@link IntentService}, naming its worker thread.
	 */
	public Audio31341_PlaylistManager() {
		super("Audio31341_PlaylistManager");
	}

	/**
	 * Returns (a reference to) the {@link Playlist} for this Service.
	 * 
	 * @return The current {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Sets the current {@link Playlist} for this Service.
	 * 
	 * @param currentPlaylist : The {@link Playlist} to set.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio31341_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order. Every path ends in exactly
	 * one status update followed by a broadcast, except the cancel branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		
		String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			
			final String playlistfile = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A missing or empty filename sends ACTION_ERROR, not ACTION_PLAYLIST_NOT_LOADED.
			if (playlistfile == null || "".equals(playlistfile)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistfile, null);
			}
			else {
				Playlist playlist = loadPlaylist(playlistfile, maxAgeMillis);
				// Cancellation is only checked once loading returns. A cancel flag on this
				// service, the store or the expander all count as cancelled.
				if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistfile, null);
				}
				else {
					// Send a broadcast, indicating whether Playlist was loaded
					// successfully or not
					if (playlist != null) {
						if (playlist != null)  {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							intentBroadcast.putExtra(EXTRA_FILENAME, playlistfile);
							sendBroadcast(intentBroadcast);
						}
					}
					else {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
						// ERROR_LOADING as set by loadPlaylist.
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, playlistfile);
						sendBroadcast(intentBroadcast);
					}
				}
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();

			// Check for no Playlist instance
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			// Playlist instance exists, so continue normally
			else {
				String playlistId = playlist.getId();
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistfile =
						intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then rejects it with
				// ERROR_SAVING and an error broadcast.
				final boolean savePlaylist = !("".equals(playlistfile)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.getId());
					return;
				}
				else {
					// Load the tracks for the Playlist
	
					expandedPlaylist =
							expandPlaylist(playlist, filesResId, titlesResId,
											descriptionsResId, trackTypesResId);
				}
				// Checked after expanding, since cancel may arrive while the expander is running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					// Send a broadcast, indicating whether Playlist was expanded
					// successfully or not
					if (expandedPlaylist != null)  {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)  {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Update the Working copy (with all its tracks)
							// to the latest expanded version
							setCurrentPlaylist(expandedPlaylist);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(intentBroadcast);
						}
						// Now, save the expanded Playlist
						if (savePlaylist)  {
							// Saving starts only after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED. The status moves EXPANDED,
							// then SAVING, then SAVED.
							savePlaylist(expandedPlaylist, playlistfile);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// savePlaylist sets SAVING again before it saves, and sets SAVED or ERROR_SAVING when
			// done.
			updateStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String playlistfile = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, playlistfile);
		}
		else if (ACTION_CANCEL_OPERATION.equals(action)) {
			// Ignore the starting of the Service (via an intent).
			// Actual cancellation is handled on onStartCommand();
		}
	}

	/**
	 * Only the cancel action is acted on here. All intents are still handed to the IntentService
	 * queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!= null && ACTION_CANCEL_OPERATION.equals(intent.getAction())) {
			// Set the flag for cancelling the operation
			this.cancelled = true;
			// Cancel the main playlistStore operation, if any
			if (playlistStore != null) {
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread. Handling cancel here lets it reach a running load or save without
				// waiting behind it in the queue.
				playlistStore.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Finally, shut down the Service
			stopSelf();
		}
		// The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
	 * @return status of the current Playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored status, UNKNOWN is returned.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read the last stored status (if any)
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return Whether there is an expansion operation in progress (that can
	 * be cancelled, for example).
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		// Reads the persisted status rather than the service field, so this works from outside the
		// service.
		PlaylistStatus status = readStatus(context);
		expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}

	/**
	 * @return Whether there is a load OR expand operation in progress
	 * (that can be cancelled, for example).
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * @return Whether there is a save OR expand operation in progress
	 *         (that can be cancelled, for example).
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * Loads the {@link Playlist} from the specified file.
	 * 
	 * @param filename { String } The name of the file in which the playlist
	 * 			is saved.
	 * @param maxAgeInMillisecs The maximum age (in milliseconds) for the
	 * 			existing file to be considered valid.
	 * @return The {@link Playlist} object loaded from the file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;

		// Each load replaces the store, so a later cancel acts on this task.
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				// Load the Playlist (if it has been saved previously)
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Playlist instance not loaded, do nothing
				}
				else {
					// The age is measured from the time taken before the load. A saved time in the
					// future gives a negative age, which is treated as stale. For example, with
					// the one-day default of 86400000 ms, a file saved 90000000 ms ago is STALE.
					long age = now - playlistStore.timestamp;
					// Zero or a negative max age turns the age check off, so any successfully read
					// playlist is accepted.
					if (maxAgeInMillisecs <= 0) {
						// Max age not required: OK to load Playlist
						playlist = playlistStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else if (age < 0 || age > maxAgeInMillisecs) {
						// Playlist is too old: Do not load it
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// Playlist instance not loaded, do nothing
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the specified {@link Playlist} to the filename provided.
	 * 
	 * @param playlist The {@link Playlist} object to be saved in the file.
	 * @param filename { String } The name of the file to use for saving the
	 * 			playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejected saves report ERROR_SAVING and an error broadcast; no file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Instantiate a new save task request
			updateStatus(PlaylistStatus.SAVING);
			// Each save replaces the store, so a cancel from onStartCommand targets this save.
			playlistStore = new PlaylistStore(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);

					// Send a broadcast, indicating that the Playlist was
					// saved successfully
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Expands the tracks of the specified {@link Playlist}.
	 * <br/><br/>
	 * This is done based on the resIds provided: resId of the arrays of
	 * files, titles, descriptions and track types.
	 * 
	 * @param playlist The {@link Playlist} to be expanded with tracks.
	 * @param filesResId The resId of the array of strings, containing the
	 * 			filenames for the tracks.
	 * @param titlesResId The resId of the array of strings, containing the
	 * 			titles for the tracks.
	 * @param descriptionsResId The resId of the array of strings, containing
	 * 			the descriptions for the tracks.
	 * @param trackTypesResId The resId of the array of strings, containing
	 * 			the track content types for the tracks.
	 * @return The expanded {@link Playlist}.
	 */
	private Playlist expandPlaylist(Playlist playlist,
									int filesResId, int titlesResId,
									int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;

		// Load up the Resources
		Resources res = getResources();
		if (res != null) {
			playlistExpander =
					new PlaylistBuilder(playlist.getId(), playlist.getName());
			if (playlistExpander != null) {
				// Build the Tracks
				String[] tracksArrayFiles = res.getStringArray(filesResId);
				String[] tracksArrayTitles = res.getStringArray(titlesResId);
				String[] tracksArrayDescriptions =
						res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				// The new playlist keeps the id, title, description, current track, position and
				// repeat mode of the old one. Only the tracks come from the arrays.
				expandedPlaylist = playlistExpander
										.setDescription(playlist.getDescription())
										.setCategory(playlist.getCategory())
										.setAuthor(playlist.getAuthor())
										.setOptions(playlist.getOptions())
										.addTracks(tracksArrayFiles,
											tracksArrayTitles,
											tracksArrayDescriptions,
											trackTypes)
										.build();
			}
		}
		return expandedPlaylist;
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step. Call it before broadcastError so
	 * the broadcast carries the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences audioPrefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor audioPrefsEditor =
					audioPrefs.edit();
			if (audioPrefsEditor != null) {
				audioPrefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus called from another component right
				// after sees the new status. The status also persists after the service stops.
				audioPrefsEditor.commit();
			}
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status. The filename and playlist id extras are added
	 * only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one last set, so callers set the error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is still saving is not cancelled on destroy. Pending or running loads are.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = TaskState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
