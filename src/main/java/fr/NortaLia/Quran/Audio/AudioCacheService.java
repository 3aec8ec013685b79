/*
 * Background service that owns the audio cache map and drives its persistence and downloads
 * through other services. Reading and writing the map file are handed to AudioCacheLoader and
 * AudioCacheSaver, downloads to FileDownloader and deletions to FileDeleteTask. Their results come
 * back as broadcasts to the three receivers registered in onCreate, which update the shared fields
 * loading, loadingFile, saving, savingFile, loadedFile, pendingFile and cache. Switching to
 * another cache file goes through requestLoad: the current file is saved first and the new one is
 * loaded once the saver reports. The PendingTask methods delegate to the map and return neutral
 * values once onDestroy has set it to null.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PendingTask {

	private final Handler handler = new Handler();

	AudioCacheListener listener;
	/**
	 * Shared map, typed as the interface but cast to AudioCacheMap where it is parceled, given a
	 * directory or a playback position; the loader receiver replaces it, onDestroy nulls it, and
	 * each delegating method checks for null.
	 */
	PendingTask cache = new AudioCacheMap();

	/**
	 * Name of the file whose contents are in the map, set only by the loader receiver; empty means
	 * nothing is loaded yet, so requestLoad loads at once instead of saving first.
	 */
	String loadedFile = "";
	/**
	 * File asked for by requestLoad while another one is loaded; it is loaded once the current
	 * file's save reports back, then reset to empty.
	 */
	String pendingFile = "";

	/**
	 * loading is true while a load runs, and loadingFile names it so that duplicate requests and
	 * results for other files are filtered by name.
	 */
	boolean loading;
	String loadingFile;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
		
	/**
	 * Same pair for saves; savingFile is compared by saveCacheFile and by the saver receiver.
	 */
	boolean saving;
	String savingFile;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;

	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

	/** Registers a receiver that only accepts broadcasts sent from within this application. */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU), so older releases use the
		// overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/** Creates an intent for the file cache saver. */
	private static Intent createSaveCacheFileIntent(Context context, PendingTask cache, String file) {
		Intent i = new Intent(context, AudioCacheSaver.class);
		// The map travels as a Parcelable extra, which is why it is cast to the concrete
		// AudioCacheMap.
		i.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
		i.putExtra(EXTRA_FILENAME, file);
		return i;
	}

	/** Saves the cache file with the given name. */
	final void saveCacheFile(String file) {
		if (file != null && file.length() > 0 && cache != null) {
			// A repeat request for the file already being saved is dropped; a different file
			// starts another save and takes over savingFile, after which the receiver accepts
			// results for that newer file only.
			if (!file.equals(savingFile)) {
				Intent intent = createSaveCacheFileIntent(this, cache, file);
				saving = true;
				savingFile = file;
				startService(intent);
			}
		}
	}

	/** Creates an intent for the file cache loader. */
	private static Intent createLoadCacheFileIntent(Context context, String file) {
		Intent i = new Intent(context, AudioCacheLoader.class);
		i.putExtra(EXTRA_FILENAME, file);
		return i;
	}

	/** Loads the cache file with the given name. */
	final void loadCacheFile(String file) {
		if (file != null && file.length() > 0) {
			if (cache != null) {
				// Same filter as for saves: a load of the file already loading is not started
				// twice, and a newer file takes over loadingFile.
				if (!file.equals(loadingFile)) {
					Intent intent = createLoadCacheFileIntent(this, file);
					loading = true;
					loadingFile = file;
					startService(intent);
					// Loading the pending file directly fulfils that request, so it is cleared and
					// the saver receiver will not load it a second time.
					if (file.equals(pendingFile)) {
						 pendingFile = "";
					}
				}
			}
		}
	}

	/** Loads the given cache file if no cache is loaded. Otherwise, saves the current cache and keeps the requested file as pending. */
	public final void requestLoad(String file) {
		if (file != null && file.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCacheFile(file);
			} else if (!file.equals(loadedFile)) {
				pendingFile = file;
				saveCacheFile(loadedFile);
			} else {
				// The requested file is already loaded, so an earlier pending switch is abandoned.
				pendingFile = "";
			}
		}
	}

	/**
	 * Each broadcast method re-announces an event under this service's own AudioCache action with
	 * CATEGORY_DEFAULT, so clients listen for these actions rather than those of the worker
	 * services.
	 */
	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String source, String target, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, source);
		intent.putExtra(EXTRA_TO_PATH, target);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Puts the given text under EXTRA_FILE; the downloader receiver calls it with the downloader's
	 * error message.
	 */
	final void broadcastErrorFile(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		sendBroadcast(intent);
	}

	/** Broadcasts an error without file or message. */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_FILE is still included, as an empty string.
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/** Broadcasts an error with the specified error message. */
	final void broadcastErrorWithMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}
	final void broadcastDownloading(String source, String target) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, source);
		intent.putExtra(EXTRA_TO_PATH, target);
		sendBroadcast(intent);
	}
	final void broadcastStatusChange(String source, CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name, a plain String, not the enum itself.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, source);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String source, String target) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, source);
		intent.putExtra(EXTRA_TO_PATH, target);
		sendBroadcast(intent);
	}

	/** Broadcast message sent when a cache file has been loaded. */
	public static final String BROADCAST_LOADED = "fr.NortaLia.Quran.Audio.AudioCache.broadcast.LOADED";

	/** Broadcast message sent when a cache file has been saved. */
	public static final String BROADCAST_SAVED = "fr.NortaLia.Quran.Audio.AudioCache.broadcast.SAVED";

	/** Broadcast message sent when a loading or saving is cancelled. */
	public static final String BROADCAST_CANCELLED = "fr.NortaLia.Quran.Audio.AudioCache.broadcast.CANCELLED";

	/** Broadcast message sent when an error occurs. */
	public static final String BROADCAST_ERROR = "fr.NortaLia.Quran.Audio.AudioCache.broadcast.ERROR";
	public static final String EXTRA_FILE = "fr.NortaLia.Quran.Audio.extra.FILE";
	public static final String EXTRA_FILENAME = "fr.NortaLia.Quran.Audio.extra.FILENAME";

	/** Broadcast message sent when a file is being downloaded. */
	public static final String BROADCAST_DOWNLOADING = "fr.NortaLia.Quran.Audio.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_STATUS_CHANGE = "fr.NortaLia.Quran.Audio.AudioCache.broadcast.STATUS_CHANGE";
	public static final String EXTRA_STATUS = "fr.NortaLia.Quran.Audio.extra.STATUS";
	public static final String EXTRA_FROM_URI = "fr.NortaLia.Quran.Audio.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "fr.NortaLia.Quran.Audio.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "fr.NortaLia.Quran.Audio.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "fr.NortaLia.Quran.Audio.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "fr.NortaLia.Quran.Audio.extra.OVERWRITE";
	public static final String EXTRA_AUDIO_CACHE = "fr.NortaLia.Quran.Audio.extra.AUDIO_CACHE";
	public static final String EXTRA_ACCEPT_HEADER = "fr.NortaLia.Quran.Audio.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "fr.NortaLia.Quran.Audio.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String BROADCAST_DOWNLOADED = "fr.NortaLia.Quran.Audio.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_ALREADY_IN_CACHE = "fr.NortaLia.Quran.Audio.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_DELETED = "fr.NortaLia.Quran.Audio.AudioCache.broadcast.DELETED";

	/** Cache file used when no file name is given. */
	static final String DEFAULT_CACHE_FILE = "fr.NortaLia.Quran.Audio_cache.dat";

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// The field initializer already made a map; it is replaced only when null or the shared
		// EMPTY instance, so the directory and listener below are never set on EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		((AudioCacheMap) cache).setDirectory(AudioCacheMap.getDefaultDirectory(this));
		// deleteCachedFile and startDownload later query NetworkState.isStorageAvailable.
		NetworkState.init(this);
		cache.setListener(new CacheChangeListener(this));
		// Each receiver is created and registered at most once, guarded by its null field;
		// onDestroy unregisters each one and nulls the field again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("fr.NortaLia.Quran.Audio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("fr.NortaLia.Quran.Audio.FileDownloader.broadcast.ERROR");
			// An intent matches only if each of its categories is in the filter, so this lets
			// broadcasts that carry CATEGORY_DEFAULT through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("fr.NortaLia.Quran.Audio.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("fr.NortaLia.Quran.Audio.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Registration starts with no save in progress; the loader block below does the
				// same for loads.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.NortaLia.Quran.Audio.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("fr.NortaLia.Quran.Audio.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("fr.NortaLia.Quran.Audio.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// savingFile was reset just above, so this save is not dropped as a duplicate, and an
		// empty loadedFile skips it; no receiver is left to handle its result, and the map is
		// placed in the intent before cache is nulled below.
		saveCacheFile(loadedFile);
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on the delegating methods see null and return NONE, an empty string, false or
		// an empty item.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action names one request; SAVE_CACHE and LOAD_CACHE fall back to DEFAULT_CACHE_FILE
		// when no name is given.
		String action = intent.getAction();
		if (action.equals("fr.NortaLia.Quran.Audio.AudioCache.action.START")) {
			// nothing to do, the service only has to be running
		} else if (action.equals("fr.NortaLia.Quran.Audio.AudioCache.action.SAVE_CACHE")) {
			// Saves the current cache to a file
			String file = intent.getStringExtra(EXTRA_FILENAME);
			if (file == null || file.length() == 0) {
				file = DEFAULT_CACHE_FILE;
			}
			saveCacheFile(file);
		} else if (action.equals("fr.NortaLia.Quran.Audio.AudioCache.action.LOAD_CACHE")) {
			// Loads the cache from a file
			String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (file == null || file.length() == 0) {
				file = DEFAULT_CACHE_FILE;
			}
			loadCacheFile(file);
		} else if (action.equals("fr.NortaLia.Quran.Audio.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("fr.NortaLia.Quran.Audio.AudioCache.action.DOWNLOAD")) {
			String toDownload = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			startDownload(toDownload, overwrite, autoplay);
		} else if (action.equals("fr.NortaLia.Quran.Audio.AudioCache.action.DELETE")) {
			String toDelete = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(toDelete);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// repeat these commands.
		return START_NOT_STICKY;
	}

	@Override
	public final CacheState getStatus(String file) {
		return cache != null ? cache.getStatus(file) : CacheState.NONE;
	}

	@Override
	public final String getDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}

	public final boolean deleteCachedFile(String file) {
		boolean toDelete = false;
		// Returns true whenever storage is available and the file is a cached entry, even if its
		// path is empty or the deletion still runs in the background.
		if (cache != null && file != null && file.length() > 0) {
			if (NetworkState.isStorageAvailable() && cache.isCached(file)) {
				String target = cache.getPath(file);
				if (target != null && target.length() > 0) {
					// An existing file is removed by FileDeleteTask, and FileDeleteCallback
					// receives the file and target to handle the outcome.
					if (new File(target).exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, file, target));
						task.execute(target);
					} else {
						// file is already deleted or missing
						cache.setItemComplete(file, false);
						// With nothing left on disk, the entry is reset at once to incomplete and
						// READY.
						cache.setStatus(file, CacheState.READY);
					}
				}
				toDelete = true;
			}
		}
		return toDelete;
	}

	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheState status = cache.getStatus(uri); 
			// queued downloads are left as they are
			if (status == CacheState.DOWNLOADING) {
				// Only sends the cancel request with the URI; the CANCELLED status is set later,
				// when the downloader's broadcast reaches the downloader receiver.
				Intent si = new Intent("fr.NortaLia.Quran.Audio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				si.putExtra(EXTRA_FROM_URI, uri);
				startService(si);
			}
		}
	}

	public final boolean startDownload(String from, boolean overwrite, boolean autoplay) {
		// Returns false only when cache is null, the URI is empty or storage is unavailable; both
		// the cached and the queued paths return true.
		if (cache != null){
			if (from != null && from.length() > 0) {
				// Without overwrite, a cached entry whose file still exists is set READY and
				// announced as ALREADY_IN_CACHE instead of being downloaded again; if the file is
				// gone it falls through to a fresh download.
				if (!overwrite && cache.isCached(from)) {
					String target = cache.getPath(from);
					if (new File(target).exists()) {
						cache.setStatus(from, CacheState.READY);
						// Send an intent to tell we already downloaded the file
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ALREADY_IN_CACHE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
						intent.putExtra(AudioCacheService.EXTRA_TO_PATH, target);
						intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
						sendBroadcast(intent);
						return true;
					}
				}
				// not cached, missing on disk or overwrite requested: download it
				if (NetworkState.isStorageAvailable()) {
					// QUEUED until the downloader's DOWNLOADING broadcast moves it on through the
					// downloader receiver.
					cache.setStatus(from, CacheState.QUEUED);
					// Makes sure the cache directory exists before a path inside it is handed to
					// the downloader.
					new File(cache.getDirectory()).mkdirs();
					String target = cache.createTempPath(from);
					// The new temporary path is stored on the item first, so getPath in the extras
					// below returns it.
					cache.setItemPath(from, target);

					Intent si = new Intent(this, FileDownloader.class);
					si.putExtra(EXTRA_FROM_URI, from);
					si.putExtra(EXTRA_TO_PATH, cache.getPath(from));
					si.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					si.putExtra(EXTRA_AUTOPLAY, autoplay);
					// The overwrite flag only decided above whether to bypass the cached copy; the
					// downloader always gets false and writes to the new temporary path.
					si.putExtra(EXTRA_OVERWRITE, false);
					// Define unacceptable mime types (we use it to detect error in HTML)
					ArrayList<String> unacceptables = new ArrayList<String>();
					unacceptables.add("text/html");
					si.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptables);
					startService(si);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final boolean isCached(String file) {
		return cache != null ? cache.isCached(file) : false;
	}

	@Override
	public final CacheItem getItem(String file) {
		return cache != null ? cache.getItem(file) : CacheItem.empty();
	}

	@Override
	public final void setItemSize(String file, int size) {
		if (cache != null) {
			cache.setItemSize(file, size);
		}
	}

	@Override
	public final void setItemState(String file, int item, CacheState state) {
		if (cache != null) {
			cache.setItemState(file, item, state);
		}
	}

	@Override
	public final void setStatus(String file, CacheState status) {
		if (cache != null) {
			cache.setStatus(file, status);
		}
	}

	@Override
	public final void setItemPath(String file, String path) {
		if (cache != null) {
			cache.setItemPath(file, path);
		}
	}

	/** Stores where playback of the track stands (ms); screens set 0 when they rewind it. */
	public final void setPlaybackPosition(String uri, int ms) {
		// The position is set through the concrete AudioCacheMap, hence the cast.
		if (cache != null) {
			((AudioCacheMap) cache).setPlaybackPosition(uri, ms);
		}
	}

	@Override
	public final void setItemComplete(String file, boolean complete) {
		if (cache != null) {
			cache.setItemComplete(file, complete);
		}
	}

	@Override
	public final String getPath(String file) {
		return cache != null ? cache.getPath(file) : "";
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		// Stored on the service only; the map keeps the listener set in onCreate or by the loader
		// receiver.
		this.listener = listener;
	}

	@Override
	public final boolean hasItem(String file) {
		return cache != null ? cache.hasItem(file) : false;
	}

	@Override
	public final String getFileName(String location) {
		return cache != null ? cache.getFileName(location) : "";
	}

	@Override
	public final String createTempPath(String location) {
		return cache != null ? cache.createTempPath(location) : "";
	}

}
