/*
 * Runs one load or one save per instance and tracks its progress in a volatile TaskState. start()
 * moves PENDING to RUNNING unless the state is already CANCELLED, success sets FINISHED and
 * failed() sets FAILED. Neither overwrites CANCELLED, so a cancel from another thread always wins.
 * The file is one JSON object with two keys, timestamp and playlist; save writes it and load reads
 * it back.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a playlist to a file of the app's files dir, and reads one back, as JSON with the time
 * of the save. A playlist manager cancels it from another thread by setting {@link #state} to
 * {@link TaskState#CANCELLED}; a cancelled load keeps no playlist.
 */
public class PlaylistStore {

	private static final String CHARSET = "UTF-8";

	/** Set to CANCELLED by the managers to stop the task. */
	volatile TaskState state = TaskState.PENDING;
	/** Time of the save, in milliseconds since the epoch (read back by load). */
	long timestamp;
	private Playlist playlist;

	/**
	 * A store to load a playlist into.
	 */
	public PlaylistStore() {
	}

	/**
	 * A store to save a playlist from.
	 */
	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads a playlist file of the app's files dir. Does nothing once cancelled.
	 * 
	 * @throws java.io.FileNotFoundException
	 *             if there is no such file
	 * @throws IOException
	 *             if it can't be read or holds no valid playlist
	 */
	public void load(Context context, String file) throws IOException {
		// A store cancelled before it starts returns without opening the file and stays CANCELLED.
		if (!start()) {
			return;
		}
		try {
			InputStream in = context.openFileInput(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					// Cancellation is checked between 8192-byte chunks, so a cancel stops the read
					// within one chunk; the finally block still closes the stream.
					if (state == TaskState.CANCELLED) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// The bytes are decoded only after the whole file is read, so a multi-byte UTF-8
			// character split across two chunks still decodes correctly.
			JSONObject json = new JSONObject(bytes.toString(CHARSET));
			long savedAt = json.getLong("timestamp");
			Playlist loaded = Playlist.fromJson(json.getJSONObject("playlist"));
			// Parsing finishes before this check. A cancel that arrives during parsing throws the
			// result away, and the fields keep their old values.
			if (state != TaskState.CANCELLED) {
				timestamp = savedAt;
				playlist = loaded;
				state = TaskState.FINISHED;
			}
		} catch (JSONException e) {
			// Both parse failures are wrapped as IOException, so callers handle one exception type
			// for a file that is not a playlist.
			throw failed(new IOException("not a playlist file: " + file, e));
		} catch (IllegalArgumentException e) {
			throw failed(new IOException("not a playlist file: " + file, e));
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/**
	 * Writes the playlist, stamped with the current time, to a file of the app's files dir. Does
	 * nothing once cancelled.
	 * 
	 * @throws IOException
	 *             if there is no playlist or it can't be written
	 */
	public void save(Context context, String file) throws IOException {
		if (!start()) {
			return;
		}
		try {
			if (playlist == null) {
				throw new IOException("no playlist to save");
			}
			// One clock reading is both written to the file and kept in timestamp, so the two
			// always match.
			long now = System.currentTimeMillis();
			JSONObject json = new JSONObject();
			json.put("timestamp", now);
			json.put("playlist", playlist.toJson());
			byte[] data = json.toString().getBytes(CHARSET);
			// MODE_PRIVATE without append replaces any earlier file of that name.
			OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			timestamp = now;
			if (state != TaskState.CANCELLED) {
				state = TaskState.FINISHED;
			}
		} catch (JSONException e) {
			throw failed(new IOException("can't write the playlist", e));
		} catch (IOException e) {
			throw failed(e);
		}
	}

	/**
	 * @return the playlist saved or loaded; null before a load or after a cancelled one
	 */
	public Playlist getPlaylist(Context context) {
		// The context is not read; this simply returns the field.
		return playlist;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean hasFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * @return false if the task was cancelled before it started
	 */
	private boolean start() {
		// This is the only point where a cancel before the start turns into a no-op.
		if (state == TaskState.CANCELLED) {
			return false;
		}
		state = TaskState.RUNNING;
		return true;
	}

	/**
	 * Returning the exception lets callers write throw failed(e) in one expression.
	 */
	private IOException failed(IOException e) {
		if (state != TaskState.CANCELLED) {
			state = TaskState.FAILED;
		}
		return e;
	}
}
