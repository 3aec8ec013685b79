/*
 * An IntentService that runs download intents one by one on its worker thread. Meanwhile
 * onStartCommand, on the main thread, records which uris are waiting and which were cancelled, in
 * two sets guarded by the lock on waiting. The worker checks the cancelled set before the request,
 * before every buffered write and after an IOException, so a cancel takes effect mid-download.
 * onHandleIntent removes the uri from both sets when its intent ends, even on an exception. Every
 * outcome goes out as a broadcast restricted to this package, carrying the source uri and target
 * path.
 */
package fr.NortaLia.Quran.Audio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one intent at a time, sending the
 * EXTRA_ACCEPT_HEADER value as the Accept header. It answers DOWNLOADING when the request starts,
 * then DOWNLOADED, CANCELLED or ERROR (with EXTRA_ERROR_MESSAGE), each with EXTRA_FROM_URI and
 * EXTRA_TO_PATH, DOWNLOADED also with EXTRA_AUTOPLAY. An HTTP error status or a content type listed
 * in EXTRA_UNACCEPTABLE_MIME_TYPES is an error. The body goes to a ".part" file renamed to the path
 * at the end, so the path only ever holds a whole download. When the path already holds a file and
 * EXTRA_OVERWRITE is false, that file is kept and reported DOWNLOADED without a request.
 * ACTION_CANCEL with EXTRA_FROM_URI stops that uri's download, running or waiting: it is handled in
 * onStartCommand, because onHandleIntent only gets it after the running download.
 */
public class FileDownloader extends IntentService {

	/**
	 * An intent with this action only marks its EXTRA_FROM_URI as cancelled and never starts a
	 * download.
	 */
	static final String ACTION_CANCEL = "fr.NortaLia.Quran.Audio.FileDownloader.action.CANCEL";

	/**
	 * Result broadcast actions; broadcast() sends each only to this package.
	 */
	static final String BROADCAST_DOWNLOADING = "fr.NortaLia.Quran.Audio.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "fr.NortaLia.Quran.Audio.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = "fr.NortaLia.Quran.Audio.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "fr.NortaLia.Quran.Audio.FileDownloader.broadcast.ERROR";

	/**
	 * Limits for connecting and for each read. An expired timeout surfaces as an IOException,
	 * reported as ERROR unless the uri was cancelled meanwhile.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	/** Uris of the downloads handed to this instance and not finished yet. */
	private final Set<String> waiting = new HashSet<String>();
	/** The subset of waiting that was asked to cancel. */
	private final Set<String> cancelled = new HashSet<String>();

	public FileDownloader() {
		// The name is used for the IntentService worker thread.
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// This runs on the main thread while the worker may be reading the sets, so the lock
			// on waiting guards both sets.
			synchronized (waiting) {
				if (ACTION_CANCEL.equals(intent.getAction())) {
					// A cancel for a download that is not waiting is dropped, so it cannot stop a
					// later download of the same uri.
					if (waiting.contains(uri)) {
						cancelled.add(uri);
					}
				} else if (uri != null) {
					// A start intent without a uri is not tracked; download then reports it as an
					// error.
					waiting.add(uri);
				}
			}
		}
		// The cancel intent is queued too, so that the service stops only after its last intent.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri) {
		synchronized (waiting) {
			return cancelled.contains(uri);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents already took effect in onStartCommand; here they only keep their place in
		// the queue.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		try {
			download(intent, from, to);
		} finally {
			// Clearing the uri from both sets after every intent lets a later download of the same
			// uri start uncancelled.
			synchronized (waiting) {
				waiting.remove(from);
				cancelled.remove(from);
			}
		}
	}

	private void download(Intent intent, String from, String to) {
		// A missing or empty uri or path gives ERROR without any request.
		if (from == null || from.length() == 0 || to == null || to.length() == 0) {
			broadcastError(from, to, "Nothing to download");
			return;
		}
		// The uri was cancelled while it waited in the queue, so nothing is fetched.
		if (isCancelled(from)) {
			broadcast(new Intent(BROADCAST_CANCELLED), from, to);
			return;
		}
		File target = new File(to);
		boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
		boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		// An existing file counts as complete because only a finished .part file is ever renamed
		// onto the path.
		if (target.exists() && !overwrite) {
			broadcastDownloaded(from, to, autoplay);
			return;
		}
		broadcast(new Intent(BROADCAST_DOWNLOADING), from, to);
		// The partial file sits next to the target, in the same directory.
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode performs the request; any status outside 200 to 299 is an error, for
			// example a 404 gives a message starting "HTTP 404".
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				broadcastError(from, to, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// A header such as "Audio/MPEG; charset=x" becomes "audio/mpeg" before it is looked up
			// in the refused list.
			String type = mimeType(connection.getContentType());
			ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			// An empty type, from a missing Content-Type header, is never refused.
			if (refused != null && type.length() > 0 && containsIgnoreCase(refused, type)) {
				broadcastError(from, to, "Unacceptable content type " + type);
				return;
			}
			File dir = part.getParentFile();
			if (dir != null) {
				// The mkdirs result is not checked; a failure shows up when the part file cannot
				// be opened.
				dir.mkdirs();
			}
			// False from copy means the download was cancelled mid-body: the part is discarded and
			// CANCELLED is sent instead of ERROR.
			if (!copy(connection.getInputStream(), part, from)) {
				part.delete();
				broadcast(new Intent(BROADCAST_CANCELLED), from, to);
				return;
			}
			// The old target is deleted only on overwrite; without overwrite the target was absent
			// at the earlier check.
			if (overwrite) {
				target.delete();
			}
			// A failed rename becomes an IOException, so it takes the catch path that drops the
			// part file.
			if (!part.renameTo(target)) {
				throw new IOException("Cannot rename " + part + " to " + target);
			}
			broadcastDownloaded(from, to, autoplay);
		} catch (IOException e) {
			// Any I/O failure deletes the part; if the uri was cancelled meanwhile it is reported
			// as CANCELLED rather than ERROR.
			part.delete();
			if (isCancelled(from)) {
				broadcast(new Intent(BROADCAST_CANCELLED), from, to);
			} else {
				broadcastError(from, to, e.toString());
			}
		} finally {
			// The connection is released on every path, including the early returns for HTTP
			// status and content type.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Copies the body into the file; false when the download was cancelled on the way. */
	private boolean copy(InputStream in, File file, String from) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// Copies in 8 KiB chunks. The cancel flag is checked before each write, so a cancel
			// stops the copy within one chunk.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (isCancelled(from)) {
					return false;
				}
				out.write(buffer, 0, count);
			}
			// A cancel after the last chunk still returns false, so no file is renamed onto the
			// path.
			return !isCancelled(from);
		} finally {
			// Both streams are closed here on every exit, so callers never close them.
			out.close();
			in.close();
		}
	}

	/** The content type without its parameters, in lower case; "" when there is none. */
	private static String mimeType(String contentType) {
		if (contentType == null) {
			return "";
		}
		// Parameters after the first ';' are dropped.
		int semicolon = contentType.indexOf(';');
		String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
		// Locale.US keeps lower-casing independent of the device language.
		return type.trim().toLowerCase(Locale.US);
	}

	private static boolean containsIgnoreCase(ArrayList<String> types, String type) {
		for (String t : types) {
			// Null entries are skipped and entries are trimmed, so " audio/mpeg " matches
			// "audio/mpeg".
			if (t != null && t.trim().equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	private void broadcastDownloaded(String from, String to, boolean autoplay) {
		Intent intent = new Intent(BROADCAST_DOWNLOADED);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		broadcast(intent, from, to);
	}

	private void broadcastError(String from, String to, String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		broadcast(intent, from, to);
	}

	private void broadcast(Intent intent, String from, String to) {
		// CATEGORY_DEFAULT is added so receivers whose filters list that category match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
		sendBroadcast(intent);
	}
}
