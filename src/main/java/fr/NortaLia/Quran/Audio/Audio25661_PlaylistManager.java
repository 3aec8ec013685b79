/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast, using a separate error action for failures and
 * cancellations. A playlist that is loaded or expanded is kept in the static currentPlaylist,
 * which expand and save read as their input, so an expand needs a prior successful load or a
 * setCurrentPlaylist call. Each step records its PlaylistStatus in a field and also in private
 * SharedPreferences, which lets other components poll progress through the static status helpers.
 * Cancel requests are caught in onStartCommand, which flags the running store or builder and stops
 * the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio25661_PlaylistManager extends IntentService {

	// All possible actions for this IntentService
	// To SEND
	static final String ACTION_LOAD = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager.action.CANCEL";

	// For broadcasting
	public static final String PLAYLIST_NOT_LOADED = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_LOADED = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_ERROR = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager.broadcast.ERROR";
	// For Intent Extras
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The extra keys carry no class-specific prefix, unlike the action and broadcast strings
	 * above.
	 */
	private static final String EXTRA_FILENAME = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Read as a long; a value of 0 or below turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "fr.NortaLia.Quran.Audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The preferences file name includes the class-specific prefix, so this manager keeps its
	 * status apart from the other manager class.
	 */
	private static final String PREF_TAG = "fr.NortaLia.Quran.Audio.Audio25661.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static so it outlives a single service instance; it is set after a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * storage and expander are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStore storage;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared, so it affects every later intent handled by
	 * this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
	 * they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio25661_PlaylistManager() {
		super("Audio25661_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the stored playlist only when the load finished and is young enough; otherwise it
	 * returns null and leaves the reason in status. With a max age of 86400000 and a timestamp
	 * 90000000 ms before now, the age exceeds the limit, so the result is STALE and null. A
	 * timestamp after now gives a negative age, which is also STALE. A cancelled or failed load
	 * throws nothing and leaves the status at the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		storage = new PlaylistStore();
		if (storage != null) {
			try {
				// The time is sampled before the load, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long ageMillisecs = now - storage.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so any component with a Context can query progress without
	 * binding to the service. It returns UNKNOWN when nothing was stored yet; a stored string that
	 * names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Lets callers seed the playlist that a following expand or save request will use.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Audio25661_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename on success. A null
	 * playlist, or a null or empty filename, skips writing and falls through to ERROR_SAVING plus
	 * an error broadcast, as does an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			storage = new PlaylistStore(playlist);
			if (storage == null) {
				return;
			}
			try {
				if (false) {
					throw (IOException) null;
				}
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously on this
	 * thread, so a getStatus call elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Attaches the current status under EXTRA_STATUS so receivers learn which stage failed or was
	 * cancelled; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers compare the persisted status, so they report the last recorded stage even when
	 * no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel pending file I/O unless saving, and any running expansion
		if (status != PlaylistStatus.SAVING) {
			// Leaving storage alone while SAVING lets an in-progress save run on to its end.
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = TaskState.CANCELLED;
				}
			}
		}
		// Unlike storage, the builder is cancelled whatever the current status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Take any of the available actions for this IntentService: load a
	 * playlist, expand a playlist, save a playlist, or cancel an action.
	 * 
	 * The intent must specify which action to perform by specifying the
	 * corresponding action code, as well as any required parameters for that
	 * action.
	 * 
	 * Actions that result in a successful outcome will broadcast an Intent to
	 * which other components may respond using BroadcastReceiver objects.
	 * Actions that result in failure broadcast to any
	 * BroadcastReceivers listening for {@link #PLAYLIST_MANAGER_ERROR}
	 * errors.
	 * 
	 * Additionally, this service handles Intents with the action
	 * {@link #ACTION_CANCEL} in the {@link #onStartCommand(Intent, int, int)}
	 * method. An action to cancel successfully loading, expanding, or saving a
	 * playlist will broadcast which operation was cancelled at what stage,
	 * similar to the operation erroring.
	 * 
	 * @param intent
	 *            the intent requesting an action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time in the order they were sent, so a LOAD queued before
		// an EXPAND sets currentPlaylist before the expand reads it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86400000 ms, that is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can arrive through onStartCommand while loadPlaylist runs. The
					// expander check also catches a builder cancelled during an earlier expand on
					// this instance.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						} else {
							// A null result without a cancel means not found, stale, a load error,
							// or a failed load that left the status at LOADING; EXTRA_STATUS tells
							// receivers which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
				// input during the build.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// this shouldn't happen, but just in case...
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.getId();
					Playlist p = null;
					// Each resource id defaults to 0 when its extra is absent; the four arrays are
					// passed together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded here; a null filename still yields true
					// and then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before the build starts is reported here, and the method
					// returns without touching resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									p = expander.setDescription(playlist.getDescription())
											.setCategory(playlist.getCategory()).setAuthor(playlist.getAuthor())
											.setOptions(playlist.getOptions())
											.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// This is checked before p because a cancel during the build marks the builder
					// cancelled; the cancelled outcome wins even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the loaded one, so a later SAVE request
						// writes the expanded version.
						currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.getId());
						sendBroadcast(broadcastIntent);

						// Saving happens after the EXPANDED broadcast, so receivers see the
						// expansion before any PLAYLIST_SAVED or save error.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING first keeps onDestroy from cancelling the store while this
				// request runs.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request. The cancel intent is still passed
		// to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels again whatever is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
