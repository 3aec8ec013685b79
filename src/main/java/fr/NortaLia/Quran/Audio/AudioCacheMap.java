/*
 * Keeps one CacheItem per track uri and tells a single listener when items change. Every setter
 * copies the current item into a new CacheItem with one or two fields replaced and stores it under
 * the map's lock. It then compares the old and new items outside the lock to decide which listener
 * calls to make. The file form from writeTo leaves out the directory, the parcel form includes it,
 * and neither carries the listener.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: track uri to CacheItem, plus the directory the files are downloaded to.
 * AudioCacheService holds one; it travels as a parcelable to AudioCacheSaver and back from
 * AudioCacheLoader, which write and read it with writeTo and readFrom. The screens' cache refresh
 * tasks reach it from background threads, so every access to the items is synchronized, and the
 * listener is called outside the lock.
 */
public final class AudioCacheMap implements PendingTask, Parcelable {

	/** Placeholder map. It never holds items: its setters do nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** First int of a cache file, so that a file in another format is refused. */
	private static final int FILE_VERSION = 1;

	private static final String FILES_SUBDIRECTORY = "audio_cache";

	/**
	 * Keyed by uri. The setters never store a null or empty key, but readFrom and CREATOR fill the
	 * map directly with whatever was written.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private String directory = "";
	private AudioCacheListener listener;

	/**
	 * The app's external cache directory when external storage is mounted, else "audio_cache" in
	 * the app's files directory.
	 */
	static String getDefaultDirectory(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		// getExternalCacheDir can return null even while storage is mounted, so this fallback is a
		// separate check rather than an else branch.
		if (dir == null) {
			dir = new File(context.getFilesDir(), FILES_SUBDIRECTORY);
		}
		return dir.getAbsolutePath();
	}

	final synchronized void setDirectory(String directory) {
		// Null becomes "", so a directory set through here is never null.
		this.directory = directory != null ? directory : "";
	}

	@Override
	public final synchronized String getDirectory() {
		return directory;
	}

	@Override
	public final synchronized void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final synchronized boolean hasItem(String file) {
		return file != null && items.containsKey(file);
	}

	@Override
	public final synchronized CacheItem getItem(String file) {
		CacheItem item = file != null ? items.get(file) : null;
		// Never returns null: a null or unknown uri gets CacheItem.empty(), so isCached, getStatus
		// and getPath can read its fields without a check.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public final boolean isCached(String file) {
		return getItem(file).cached;
	}

	@Override
	public final CacheState getStatus(String file) {
		return getItem(file).state;
	}

	@Override
	public final String getPath(String file) {
		return getItem(file).path;
	}

	@Override
	public final void setStatus(String file, CacheState status) {
		CacheItem before;
		CacheItem after;
		// before is read and after is stored under one lock, so no other thread's change to the
		// same uri can slip in between and be lost.
		synchronized (this) {
			before = getItem(file);
			after = new CacheItem(status, before.cached, before.size, before.path, before.position);
			// put refuses EMPTY and null or empty uris; in that case nothing is stored and the
			// listener is not called.
			if (!put(file, after)) {
				return;
			}
		}
		notifyListener(file, before, after);
	}

	@Override
	public final void setItemState(String file, int size, CacheState state) {
		CacheItem before;
		CacheItem after;
		synchronized (this) {
			before = getItem(file);
			// State and size change together, so one call can fire both onStatusChanged and
			// onItemChanged.
			after = new CacheItem(state, before.cached, size, before.path, before.position);
			if (!put(file, after)) {
				return;
			}
		}
		notifyListener(file, before, after);
	}

	@Override
	public final void setItemComplete(String file, boolean complete) {
		CacheItem before;
		CacheItem after;
		synchronized (this) {
			before = getItem(file);
			after = new CacheItem(before.state, complete, before.size, before.path, before.position);
			if (!put(file, after)) {
				return;
			}
		}
		notifyListener(file, before, after);
	}

	@Override
	public final void setItemSize(String file, int size) {
		CacheItem before;
		CacheItem after;
		synchronized (this) {
			before = getItem(file);
			after = new CacheItem(before.state, before.cached, size, before.path, before.position);
			if (!put(file, after)) {
				return;
			}
		}
		notifyListener(file, before, after);
	}

	@Override
	public final void setItemPath(String file, String path) {
		CacheItem before;
		CacheItem after;
		synchronized (this) {
			before = getItem(file);
			after = new CacheItem(before.state, before.cached, before.size, path, before.position);
			if (!put(file, after)) {
				return;
			}
		}
		notifyListener(file, before, after);
	}

	/** Stores where playback of the track stands (ms). Not part of PendingTask: only the service calls it. */
	final void setPlaybackPosition(String file, int position) {
		CacheItem before;
		CacheItem after;
		synchronized (this) {
			before = getItem(file);
			after = new CacheItem(before.state, before.cached, before.size, before.path, position);
			if (!put(file, after)) {
				return;
			}
		}
		notifyListener(file, before, after);
	}

	/** Stores the item unless this is EMPTY or the uri is empty. Call with the lock held. */
	private boolean put(String file, CacheItem item) {
		// This is an identity test: only the EMPTY instance itself refuses, not other maps that
		// happen to have no items.
		if (this == EMPTY || file == null || file.length() == 0) {
			return false;
		}
		items.put(file, item);
		return true;
	}

	private void notifyListener(String file, CacheItem before, CacheItem after) {
		AudioCacheListener l;
		synchronized (this) {
			// The field is read under the lock so that a listener set on another thread is seen.
			// The listener is then called without the lock held, so its code never runs while
			// other threads wait on the map.
			l = listener;
		}
		if (l == null) {
			return;
		}
		// For example, setStatus from QUEUED to DOWNLOADING fires only onStatusChanged, a new size
		// alone fires only onItemChanged, and a call that changes no field fires nothing.
		if (before.state != after.state) {
			l.onStatusChanged(file, after.state);
		}
		if (before.cached != after.cached || before.size != after.size || before.position != after.position
				|| !before.path.equals(after.path)) {
			l.onItemChanged(file);
		}
	}

	/**
	 * The hex hash of the whole uri, "_", then the uri's last path segment (query and fragment
	 * dropped) with every character other than letters, digits, '.', '-' and '_' replaced by '_'.
	 * Two uris ending in the same name thus get two file names.
	 */
	@Override
	public final String getFileName(String location) {
		if (location == null || location.length() == 0) {
			return "";
		}
		String name = location;
		int end = name.length();
		// The name ends at the first '?' or '#', whichever comes first; if there is neither, it
		// ends at the end of the string.
		int query = name.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = name.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
		// hashCode can be negative, but toHexString prints the unsigned form, so -1 becomes
		// "ffffffff" and the name never starts with '-'.
		StringBuilder safe = new StringBuilder(Integer.toHexString(location.hashCode()));
		safe.append('_');
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '-' || c == '_';
			safe.append(plain ? c : '_');
		}
		return safe.toString();
	}

	/**
	 * The directory plus getFileName(location); while a file of that name exists, "-1", "-2", ...
	 * is put before the extension.
	 */
	@Override
	public final String createTempPath(String location) {
		String name = getFileName(location);
		if (name.length() == 0) {
			return "";
		}
		String dir = getDirectory();
		// The name always starts with the hex hash, so any dot lies past index 0, and the split is
		// made at the last dot.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(dir, name);
		// For example, if ab12_x.mp3 exists, ab12_x-1.mp3 is tried, then ab12_x-2.mp3. Nothing is
		// created here, so two calls made before either file is written return the same path.
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, base + "-" + i + extension);
		}
		return file.getPath();
	}

	/** Writes the items (not the directory or the listener) in the cache file format. */
	final synchronized void writeTo(DataOutputStream out) throws IOException {
		// The field order here must match readFrom exactly. writeUTF throws UTFDataFormatException
		// for any string over 65535 encoded bytes, and that fails the whole write.
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.size);
			out.writeUTF(item.path);
			out.writeInt(item.position);
		}
	}

	/**
	 * Reads a map written by writeTo. An item saved while DOWNLOADING comes back QUEUED, since no
	 * download outlives the file it was saved in.
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		// A file whose first int differs is refused with an IOException, which AudioCacheLoader
		// answers with ERROR.
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Not an audio cache file");
		}
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String uri = in.readUTF();
			String stateName = in.readUTF();
			boolean cached = in.readBoolean();
			int size = in.readInt();
			String path = in.readUTF();
			int position = in.readInt();
			CacheState state;
			try {
				state = CacheState.valueOf(stateName);
			} catch (IllegalArgumentException e) {
				// An unknown state name fails the load as an IOException rather than escaping as
				// an unchecked exception.
				throw new IOException("Unknown cache state " + stateName);
			}
			if (state == CacheState.DOWNLOADING) {
				state = CacheState.QUEUED;
			}
			// Items are stored directly rather than through put, so no listener is called and no
			// uri check applies.
			map.items.put(uri, new CacheItem(state, cached, size, path, position));
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public final synchronized void writeToParcel(Parcel out, int flags) {
		// Unlike writeTo, the parcel carries the directory, so the map keeps it when it is passed
		// between components.
		out.writeString(directory);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.cached ? 1 : 0);
			out.writeInt(item.size);
			out.writeString(item.path);
			out.writeInt(item.position);
		}
	}

	/**
	 * Reads the fields in writeToParcel's order. The new map has no listener, so whoever holds it
	 * must call setListener again. An unknown state name here throws IllegalArgumentException.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.directory = in.readString();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String uri = in.readString();
				CacheState state = CacheState.valueOf(in.readString());
				boolean cached = in.readInt() != 0;
				int size = in.readInt();
				String path = in.readString();
				int position = in.readInt();
				map.items.put(uri, new CacheItem(state, cached, size, path, position));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
