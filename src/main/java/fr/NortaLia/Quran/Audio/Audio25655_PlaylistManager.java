/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a named
 * file and accepts it only if it is young enough. EXPAND builds a full playlist from the current
 * one plus four string-array resources, then may save it. SAVE writes the current playlist to a
 * file. Each step is stored as a PlaylistStatus in memory and in SharedPreferences, and its
 * outcome is sent as a broadcast. The static current playlist is shared with callers through
 * getPlaylist and setPlaylist. CANCEL is handled on the main thread in onStartCommand, which flags
 * the store and builder that onHandleIntent checks once its work returns.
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

/**
 * {@link IntentService} for loading, saving and expanding playlists.
 * 
 */
public class Audio25655_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names carry this class's own segment, so each manager only reacts to
	 * its own intents. The extra keys below are shared by both managers.
	 */
	static final String PLAYLISTMANAGER_ACTION_CANCEL = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.action.CANCEL";
	/**
	 * EXPAND only works on a playlist already placed in currentPlaylist, by setPlaylist or by an
	 * earlier LOAD; otherwise it ends in ERROR_EXPANDING.
	 */
	static final String PLAYLISTMANAGER_ACTION_EXPAND = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.action.EXPAND";
	/**
	 * LOAD needs a non-empty FILENAME extra; MAX_AGE_MILLISECS is optional.
	 */
	static final String PLAYLISTMANAGER_ACTION_LOAD = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.action.LOAD";
	/**
	 * SAVE writes the playlist held in currentPlaylist to the file named by the FILENAME extra.
	 */
	static final String PLAYLISTMANAGER_ACTION_SAVE = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.action.SAVE";
	/**
	 * ERROR always carries STATUS, plus FILENAME or PLAYLIST_ID when the failing step knew one.
	 */
	static final String PLAYLISTMANAGER_BROADCAST_ERROR = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.ERROR";
	/**
	 * Carries only PLAYLIST_ID; receivers fetch the playlist itself through getPlaylist.
	 */
	static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries FILENAME; the loaded playlist is read through getPlaylist, which is set before
	 * sending.
	 */
	static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries STATUS and FILENAME, so receivers can tell a stale file from a missing or unreadable
	 * one.
	 */
	static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Also the SharedPreferences file name, so each manager keeps its status apart from the
	 * other's.
	 */
	static final String PLAYLISTMANAGER_NAME = "fr.NortaLia.Quran.Audio.Audio25655.PlaylistManager";
	/**
	 * Resource ids are read with getIntExtra and default to 0, which is never a valid resource id,
	 * so getStringArray rejects it with Resources.NotFoundException.
	 */
	static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PLAYLISTMANAGER_EXTRA_FILENAME = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME";
	static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Read with getLongExtra, so it must be put as a long; an int value would not be read and the
	 * 24 hour default would apply.
	 */
	static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read with getBooleanExtra and defaults to false, so expansion only saves when asked.
	 */
	static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLISTMANAGER_EXTRA_STATUS = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS";
	static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID";
	static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Key inside the PLAYLISTMANAGER_NAME preferences file; its value is the name() of a
	 * PlaylistStatus constant.
	 */
	private static final String PLAYLISTMANAGER_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Object for loading and saving playlists from and to files.
	 */
	private volatile PlaylistStore playlistFile;

	/**
	 * Object for expanding playlists.
	 */
	private volatile PlaylistBuilder playlistExpander;
	
	/**
	 * broadcastError reports this value, so setStatus must run before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reference to the current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The name is given to the IntentService worker thread, which handles intents one at a time.
	 */
	public Audio25655_PlaylistManager() {
		super("Audio25655_PlaylistManager");
	}

	/**
	 * Retourne la playlist courante, ou null si aucune
	 * 
	 * @return la playlist courante
	 */
	static Playlist getPlaylist() {
		// Static, so the playlist outlives this service instance and is shared with any caller in
		// the same process.
		return currentPlaylist;
	}

	/**
	 * Retourne une playlist stockee sous un nom donne, ou null
	 * 
	 * @param name
	 *            nom de la playlist
	 * @param maxAge
	 *            age maximal en millisecondes (0 ou moins : pas de limite)
	 * @return la playlist, ou null
	 */
	private Playlist loadPlaylist(String name, long maxAge) {
		// Stays null on every path except a fresh, successful read.
		Playlist playlist = null;
		// A new store per call replaces any earlier one in the field, so a CANCEL or onDestroy
		// reaches the load now running.
		playlistFile = new PlaylistStore();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count towards
				// the age.
				long now = System.currentTimeMillis();
				// FileNotFoundException is a subclass of IOException, so catching it first is what
				// separates a missing file from other read errors.
				playlistFile.load(this, name);
				// On a cancelled or failed load the status stays LOADING and null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// check max age (usually: 24 hours)
					long age = now - playlistFile.timestamp;
					// A negative age means the stored timestamp is ahead of the clock, and it is
					// treated as too old. A maxAge of zero or less skips both tests. Example: with
					// maxAge 86,400,000, a file saved 25 hours ago has age 90,000,000, giving
					// STALE and null.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// fresh enough
						playlist = playlistFile.getPlaylist(this);
						// Set only after getPlaylist has returned, so FRESH always goes with a
						// non-null result here.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// The trace only goes to standard error; callers learn of the failure through the
				// ERROR_LOADING status.
				e.printStackTrace();
				// other error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Callers tell the reason for null from the status field, which this method has set on
		// every path except a cancelled or failed load.
		return playlist;
	}

	/**
	 * Lit le statut du Service (dans les SharedPreferences)
	 * 
	 * @param ctx
	 *            Contexte (par exemple pour les SharedPreferences)
	 * @return le statut
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the file setStatus writes, so any context in the process sees the last committed
		// status. It is UNKNOWN if none was ever stored.
		SharedPreferences settings = ctx.getSharedPreferences(
				PLAYLISTMANAGER_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PLAYLISTMANAGER_STATUS)) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant, so renaming a constant breaks values already stored.
				status = PlaylistStatus.valueOf(settings.getString(
						PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Modifie la playlist courante
	 * 
	 * @param playlist
	 *            la nouvelle playlist
	 */
	static void setPlaylist(Playlist playlist) {
		// The worker thread also overwrites this field after a successful LOAD or EXPAND, so
		// whichever write comes last is what getPlaylist and SAVE see.
		currentPlaylist = playlist;
	}

	/**
	 * Sauvegarde la playlist dans un fichier.
	 * 
	 * @param p
	 *            la playlist à sauvegarder
	 * @param filename
	 *            nom du fichier
	 */
	private void savePlaylist(Playlist p, String filename) {

		// A null playlist or a null or empty name skips straight to the ERROR_SAVING tail.
		if (p != null) {
			// The constant is compared against the name rather than the other way round, so a null
			// name never throws here.
			if (filename != null && !"".equals(filename)) {
				// status
				setStatus(PlaylistStatus.SAVING);
				// create store from playlist
				playlistFile = new PlaylistStore(p);
				if (playlistFile != null) {
					// save playlist to disk
					try {
						// Any IOException from the write, including a missing directory or a full
						// disk, falls through to the ERROR_SAVING tail below.
						playlistFile.save(this, filename);
						// store saved
						setStatus(PlaylistStatus.SAVED);
						// send broadcast
						Intent intent = new Intent();
						intent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME,
								filename);
						sendBroadcast(intent);
						// Skips the error tail; an IOException falls through to it instead.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// null playlist and/or error, or missing file name
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Only the file name is known here, so the error carries no playlist id; a null name is
		// simply omitted.
		broadcastError(filename, null);
	}

	/**
	 * Enregitre un nouveau status (en memoire et dans les SharedPreferences)
	 * 
	 * @param newStatus
	 *            nouveau statut
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set before the preferences write, so broadcastError still reports the new
		// status even when no preferences object or editor is returned.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PLAYLISTMANAGER_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLISTMANAGER_STATUS, newStatus.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows and receivers calling getStatus see it.
				editor.commit();
			}
		}
	}

	/**
	 * Envoie un broadcast ERROR contenant le statut actuel, ainsi que le nom du
	 * fichier ou l'identifiant de la playlist si utile
	 * 
	 * @param filename
	 *            nom du fichier, ou null
	 * @param id
	 *            identifiant de la playlist, ou null
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field rather than taking a parameter, so callers must call setStatus first or
		// an earlier status is sent.
		intent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
		// Null extras are left out, so receivers must check whether each key is present.
		if (filename != null) {
			intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(intent);
	}

	/**
	 * Indique si l'expansion de playlist est en cours
	 * 
	 * @param ctx
	 *            le context applicatif, ou activite
	 * @return true si une expansion de playlist est en cours
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Goes through the stored status, so any context can ask without holding a reference to
		// the running service.
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indique si le chargement ou l'expansion de playlist est en cours
	 * 
	 * @param ctx
	 *            le context applicatif, ou activite
	 * @return true si le chargement ou l'expansion de playlist est en cours
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// Any other stored status, including UNKNOWN before the first run, gives false.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indique si la sauvegarde ou l'expansion de playlist est en cours
	 * 
	 * @param ctx
	 *            le context applicatif, ou activite
	 * @return true si la sauvegarde ou l'expansion de playlist est en cours
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* Cancel loading of store from local file if any */
		if (status != PlaylistStatus.SAVING) {
			// Skipped while the status is SAVING, so a store in use for writing is never marked
			// cancelled from here.
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					// Sets the store's state field directly, as onStartCommand does, and the LOAD
					// branch then reads it through isCancelled.
					playlistFile.state = TaskState.CANCELLED;

				}
			}
		}
		/* Cancel expansion if any */
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// The builder is cancelled only if it is pending or running; a finished builder is
				// left as it is.
				playlistExpander.cancel();
			}
		}
		// The superclass is told last, after both flags have been set.
		super.onDestroy();
	}

	/**
	 * Méthode appelée en exécution de l'intent : charge, étend ou sauvegarde la
	 * playlist. Cette méthode n'est pas exécutée dans le thread principal,
	 * mais dans le thread de travail du Service, donc attention aux
	 * éventuelles lourdeurs de traitement.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and leaves the stored status unchanged.
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
				// LOAD
				// ====
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				// The default of 24 × 60 × 60 × 1000 gives 86,400,000 ms, one day. Passing 0 or
				// less turns the age test off in loadPlaylist.
				final long maxAge = intent.getLongExtra(
						PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					// try reading existing file, but only if it has been
					// updated less than maxAge ago
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander may be left over from an earlier EXPAND on this instance, and
					// its cancelled state counts here too.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Sent whenever the load was cancelled, even if loadPlaylist managed to
						// return a playlist, and that playlist is then dropped.
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// LOAD COMPLETED
								// send broadcast
								Intent intentBroadcast = new Intent();
								intentBroadcast
										.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
								intentBroadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getPlaylist get
								// the new playlist.
								currentPlaylist = playlist;
								intentBroadcast.putExtra(
										PLAYLISTMANAGER_EXTRA_FILENAME,
										filename);
								sendBroadcast(intentBroadcast);
							}
						} else {
							// Carries the status (STALE, NOT_FOUND, ERROR_LOADING, or LOADING
							// after a failed read) so receivers can tell why nothing was loaded.
							Intent intentBroadcast = new Intent();
							intentBroadcast
									.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							intentBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The status comes from whatever loadPlaylist last stored, so it reads
							// LOADING when the read failed or was cancelled without an exception.
							intentBroadcast.putExtra(
									PLAYLISTMANAGER_EXTRA_STATUS,
									status.name());
							intentBroadcast.putExtra(
									PLAYLISTMANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(intentBroadcast);
						}
					}
				} else {
					// file name got from the intent is null or empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a null or empty name; an empty name is still put in the error,
					// since broadcastError leaves out only null.
					broadcastError(filename, null);
				}
			} else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
				// EXPAND
				// ======
				setStatus(PlaylistStatus.EXPANDING);
				// fetch current playlist
				final Playlist current = currentPlaylist;
				// Works on a local copy, so a setPlaylist during expansion does not change the
				// source. With no current playlist, the error carries neither a name nor an id.
				if (current != null) {
					// Captured before building, so the cancellation and error broadcasts below can
					// name the source playlist.
					final String id = current.getId();
					// read resource values from the intent
					final int filesResId = intent.getIntExtra(
							PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(
							PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
					// An empty name turns saving off, but a missing one does not; savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent
							.getBooleanExtra(
									PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING,
									false));
					// Left null when no Resources object is returned, which leads to
					// ERROR_EXPANDING below.
					Playlist playlist = null;
					// cancelled
					if (cancelled) {
						// EXPANSION CANCELLED
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returns before any builder is created, so no expansion work starts for a
						// CANCEL that came before this intent was handled.
						broadcastError(null, current.getId());
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so a CANCEL arriving during build can reach it
							// through onStartCommand.
							playlistExpander = new PlaylistBuilder(
									current.getId(),
									current.getName());
							if (playlistExpander != null) {
								// The four arrays are read in full before build starts, so a bad
								// resource id fails here, before any expansion.
								String[] filenames = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descrResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// expand
								playlist = playlistExpander
										.setDescription(current.getDescription())
										.setCategory(current.getCategory())
										.setAuthor(current.getAuthor())
										.setOptions(current.getOptions())
										.addTracks(filenames, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// Checked after build because a CANCEL can arrive while tracks are being
					// expanded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// EXPANSION CANCELLED
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// A playlist that build may have returned is dropped, and currentPlaylist
						// keeps the source.
						broadcastError(null, id);
					} else {
						// A null result from build gives ERROR_EXPANDING and a broadcast with the
						// source id.
						if (playlist != null) {
							// expansion success
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								// EXPANSION COMPLETED
								// send broadcast
								Intent intentBroadcast = new Intent();
								intentBroadcast
										.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
								intentBroadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting so getPlaylist returns the expanded
								// playlist to receivers.
								currentPlaylist = playlist;
								intentBroadcast
										.putExtra(
												PLAYLISTMANAGER_EXTRA_PLAYLIST_ID,
												playlist.getId());
								sendBroadcast(intentBroadcast);
							}
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								// savePlaylist sets SAVING itself, and with an empty name
								// saveAfterExpanding is already false, so no save is tried.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// With no current playlist there is no id to report, so the error carries only
					// the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
				// SAVE
				// ====
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME));
			} else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every intent; the superclass call at the end queues it for onHandleIntent,
		// CANCEL included, where CANCEL then does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches work already running in onHandleIntent.
			if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
				// service cancellation request
				cancelled = true;
				// Marked through the field the LOAD branch checks, so a load in progress ends up
				// reporting CANCELLED_LOADING.
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					// The EXPAND branch checks isCancelled after build returns and sends
					// CANCELLED_EXPANDING with the source id.
					playlistExpander.cancel();
				}
				// cancelled belongs to this instance, so a service started after this stop begins
				// uncancelled.
				stopSelf();
			}
		}
		// Called for every action, so non-CANCEL intents reach the worker queue in the order they
		// arrive.
		return super.onStartCommand(intent, flags, startId);
	}

}
