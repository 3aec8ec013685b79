/*
 * Fetches a stream server's status page on a background thread and reports the parsed metadata to
 * a listener on the UI thread. fetch builds the page URL from the stream URL and reads a capped
 * amount of text. parse strips the HTML and splits the status line into numbers and a title.
 * doInBackground turns every failure into StreamMetadata.empty(), and onPostExecute delivers only
 * if the task was not cancelled.
 */
package fr.NortaLia.Quran.Audio;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status off the UI thread from the stream URL given to execute, then
 * reports it on the UI thread. The status comes from the Shoutcast v1 page /7.html at the root of
 * the stream's server: one line "current,status,peak,max,unique,bitrate,song title" in an HTML
 * body. Any failure reports StreamMetadata.empty(); a cancelled task never reports.
 */
public final class RemoteInfoTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {

	private static final String STATUS_PAGE = "/7.html";
	/**
	 * The same 10-second limit applies to connecting and to each read.
	 */
	private static final int TIMEOUT_MS = 10000;
	/** The status line is short; a server that answers with audio instead is not read further. */
	private static final int MAX_CHARS = 4096;
	/**
	 * The lazy match with DOTALL takes the text of the first body element, even when it spans
	 * several lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Strips every tag left inside the body, such as a br, before the line is split.
	 */
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	/** The listener to be notified of the result. */
	private MetadataListener3 listener;

	public RemoteInfoTask(MetadataListener3 listener)
	{
		this.listener = listener;
	}

	@Override protected StreamMetadata doInBackground(String... urls)
	{
		// An empty or missing URL is answered at once with empty metadata, with no network access.
		if ((urls.length == 0) || (urls[0] == null) || (urls[0].length() == 0))
			return StreamMetadata.empty();
		try
		{
			return RemoteInfoTask.parse(RemoteInfoTask.fetch(urls[0]));
		}
		catch (IOException ex)
		{
			// An I/O failure falls through to the empty result, so the listener is still called.
			ex.printStackTrace();
		}
		catch (RuntimeException ex)
		{
			// A malformed URL or status line
			ex.printStackTrace();
		}
		return StreamMetadata.empty();
	}

	@Override protected void onCancelled()
	{
		// Dropping the listener means a cancelled task never reports back.
		this.listener = null;
	}

	@Override protected void onPostExecute(StreamMetadata metadata)
	{
		// A task cancelled after doInBackground finishes reports nothing, even though the result
		// exists.
		if ((!this.isCancelled()) && (this.listener != null))
			this.listener.onMetadataReceived(metadata);
	}

	/** Returns the status page of the server the stream URL points at. */
	private static String fetch(String streamUrl) throws IOException
	{
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE);
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers answer with the stream itself unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any code other than 200 throws, which doInBackground turns into empty metadata.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
			InputStream in = connection.getInputStream();
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			// The cap is checked before each read, so up to MAX_CHARS plus 1023 characters can be
			// kept.
			while ((text.length() < MAX_CHARS) && ((count = reader.read(buffer)) != -1))
				text.append(buffer, 0, count);
			reader.close();
			return text.toString();
		}
		finally
		{
			// The connection is always disconnected, whether the fetch returns or throws.
			connection.disconnect();
		}
	}

	/** Splits the status line into its seven fields; the song title is the rest and may hold commas. */
	private static StreamMetadata parse(String page)
	{
		Matcher body = BODY.matcher(page);
		// When there is no body element, the whole page is stripped of tags instead.
		String line = TAG.matcher(body.find() ? body.group(1) : page).replaceAll("").trim();
		// A limit of 7 leaves commas inside the title. For example, "12,1,40,100,9,128,A, B" gives
		// the title "A, B".
		String[] fields = line.split(",", 7);
		// A line with fewer than seven fields, such as an error page, gives empty metadata.
		if (fields.length < 7)
			return StreamMetadata.empty();
		// A non-numeric field throws NumberFormatException, which is a RuntimeException that
		// doInBackground turns into empty metadata.
		return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
	}
}
