/*
 * Collects playlist properties and track entries, then makes the Playlist in one pass. Each entry
 * gives one track, several tracks read from a feed, or nothing when it is unusable. Feeds are
 * fetched over HTTP with timeouts and read with a namespace-aware pull parser. The volatile state
 * lets cancel, called from another thread, stop build between entries; a bad set of arrays, or
 * entries that give no track, leaves the state FAILED.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;
import android.webkit.URLUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a {@link Playlist}: the screens set its id, modes, owner and tracks; the playlist
 * managers copy the properties of the screen's playlist and add the track arrays. Adding only
 * records the entries; {@link #build()} turns them into tracks, fetching and parsing the
 * `feed` entries (RSS 2.0: one `url` track per item enclosure). A feed that can't be fetched or
 * parsed is dropped so that the other tracks still load.
 * <p>
 * The builder is also a task the manager cancels from another thread: it is pending until build
 * starts, running during the build, and build checks for a cancel between entries.
 */
public class PlaylistBuilder {

	private static final String TAG = "PlaylistBuilder";
	/**
	 * Elements in this namespace are read only for itunes:author; other namespaced elements are
	 * ignored.
	 */
	private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
	/**
	 * Matches the first standalone run of exactly four digits, so a two-digit day or an hh:mm time
	 * never matches and a five-digit run is skipped.
	 */
	private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private String id;
	private String owner;
	private PlaylistSource source = PlaylistSource.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String description;
	private String category;
	private String author;
	private String options;
	/** Entries to build: file, title, description, type. */
	private final List<String[]> entries = new ArrayList<String[]>();
	/** Set when track arrays of different lengths (or missing ones) were added. */
	private boolean badTracks;
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * Builder of a screen's playlist (owner and id are set next).
	 */
	public PlaylistBuilder(Context context) {
		// The owner is the context's class name; id stays null until setId, and Playlist turns a
		// null id into "".
		this(null, context != null ? context.getClass().getName() : null);
	}

	/**
	 * @param id
	 *            the playlist id, also its assets folder
	 * @param name
	 *            the class name of the owning screen
	 */
	public PlaylistBuilder(String id, String name) {
		this.id = id;
		this.owner = name;
	}

	public PlaylistBuilder setId(String id) {
		this.id = id;
		return this;
	}

	public PlaylistBuilder setSource(PlaylistSource source) {
		this.source = source;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
		this.playlistMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
		return this;
	}

	/**
	 * @param className
	 *            the class name of the screen owning the playlist (its name)
	 */
	public PlaylistBuilder setOwner(String className) {
		this.owner = className;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistBuilder setCategory(String category) {
		this.category = category;
		return this;
	}

	public PlaylistBuilder setAuthor(String author) {
		this.author = author;
		return this;
	}

	public PlaylistBuilder setOptions(String options) {
		this.options = options;
		return this;
	}

	/**
	 * Adds the tracks of a screen's four parallel string arrays.
	 */
	public PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId) {
		Resources res = context.getResources();
		// getStringArray throws Resources.NotFoundException for an unknown id, so no missing array
		// reaches addTracks as null from here.
		return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
	}

	/**
	 * Adds tracks from four parallel arrays: file name (asset) or URL, title, description and
	 * type (asset, url, stream or feed). Arrays of different lengths make {@link #build()} fail.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
			String[] types) {
		if (files == null || titles == null || descriptions == null || types == null
				|| files.length != titles.length || files.length != descriptions.length
				|| files.length != types.length) {
			// One bad call fails the whole build, even if other calls added good entries; nothing
			// from this call is kept.
			badTracks = true;
		} else {
			for (int i = 0; i < files.length; i++) {
				entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
			}
		}
		return this;
	}

	/**
	 * Builds the playlist, fetching the feeds on the calling thread. A shuffled playlist comes out
	 * shuffled.
	 * 
	 * @return the playlist; null if the builder was cancelled, the track arrays did not match,
	 *         or entries were added but none gave a track (every feed failed, for example)
	 */
	public Playlist build() {
		if (state == TaskState.CANCELLED) {
			return null;
		}
		state = TaskState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (String[] entry : entries) {
			// A cancel takes effect between entries; a feed already being read finishes or times
			// out first.
			if (state == TaskState.CANCELLED) {
				return null;
			}
			TrackType type = TrackType.parse(entry[3]);
			// Only the file is trimmed; titles and descriptions pass through as given.
			String file = entry[0] != null ? entry[0].trim() : "";
			// An unknown type or a blank file is skipped with a warning and does not fail the
			// build by itself.
			if (type == null || file.length() == 0) {
				Log.w(TAG, "skipping track '" + entry[0] + "' of type '" + entry[3] + "'");
			} else if (type.isExpandable()) {
				try {
					items.addAll(readFeed(file));
				} catch (IOException e) {
					Log.w(TAG, "skipping feed " + file + ": " + e);
				} catch (XmlPullParserException e) {
					Log.w(TAG, "skipping feed " + file + ": " + e);
				}
			} else {
				// Plain entries carry no album, artist or year; only feed tracks have them.
				items.add(new AudioItem(entry[1], file, entry[2], type, "", "", ""));
			}
		}
		// Catches a cancel that came during the last entry.
		if (state == TaskState.CANCELLED) {
			return null;
		}
		// With entries for two failing feeds and one asset, the playlist has one track; with only
		// the two feeds, build fails. Adding no entries at all gives an empty playlist.
		if (badTracks || (items.isEmpty() && !entries.isEmpty())) {
			state = TaskState.FAILED;
			return null;
		}
		Playlist playlist = new Playlist(id, owner, source, description, category, author,
				options, items);
		playlist.setRepeatMode(repeatMode);
		// setPlaylistMode comes before shuffle. A fresh playlist's current track is its first
		// source track, and shuffle keeps that track at play position 0.
		playlist.setPlaylistMode(playlistMode);
		if (playlistMode == PlaylistMode.SHUFFLE) {
			playlist.shuffle();
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	/**
	 * Asks a pending or running build to stop; {@link #build()} then returns null.
	 */
	public void cancel() {
		// A volatile write, seen by the loop in build at its next entry.
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * @return true until {@link #build()} starts
	 */
	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	/**
	 * @return true while {@link #build()} runs
	 */
	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	/**
	 * Fetches an RSS 2.0 feed and returns one `url` track per item with an enclosure.
	 */
	private List<AudioItem> readFeed(String feedUrl) throws IOException,
			XmlPullParserException {
		// Only http and https feeds are fetched; any other scheme drops this entry through the
		// IOException caught in build.
		if (!URLUtil.isHttpUrl(feedUrl) && !URLUtil.isHttpsUrl(feedUrl)) {
			throw new IOException("not an http URL");
		}
		if (!NetworkUtils.isUrlReachable(feedUrl)) {
			throw new IOException("feed not reachable");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Any status but 200 drops the feed.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take it from the XML declaration.
				xpp.setInput(in, null);
				return parseFeed(xpp, feedUrl).items;
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the channel as a track group: its title (the album of every track) and its items:
	 * title, description, itunes:author (artist), pubDate (year) and enclosure url, resolved
	 * against the feed URL.
	 */
	@SuppressWarnings("unchecked")
	private TrackGroup parseFeed(XmlPullParser xpp, String feedUrl)
			throws IOException, XmlPullParserException {
		TrackGroup channel = new TrackGroup(this, (byte) 0);
		boolean inItem = false;
		// Fields of the item being read, cleared at each item start so one item's values never
		// carry into the next.
		String title = "", text = "", artist = "", year = "", enclosure = "";
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			// A track is made when the item closes, using channel.title as it stands then, so a
			// channel title that comes after the items leaves their album blank.
			if (event == XmlPullParser.END_TAG && inItem && "item".equals(xpp.getName())) {
				inItem = false;
				String url = NetworkUtils.resolveUrl(enclosure, feedUrl);
				// An item whose enclosure resolves to an empty string gives no track.
				if (url.length() > 0) {
					channel.items.add(new AudioItem(title, url, text, TrackType.URL, channel.title, artist, year));
				}
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = xpp.getName();
			// With namespace processing on, plain RSS elements have no namespace, so prefixed ones
			// such as itunes:title never overwrite the RSS fields.
			boolean rss = "".equals(xpp.getNamespace());
			if (rss && "item".equals(tag)) {
				inItem = true;
				title = text = artist = year = enclosure = "";
			} else if (!inItem) {
				// Depth 3 is rss, channel, title, so a title nested deeper, such as an image's, is
				// not taken as the channel's.
				if (rss && "title".equals(tag) && xpp.getDepth() == 3) {
					channel.title = XmlParserUtils.readTextAndEndTag(xpp).trim();
				}
			} else if (rss && "title".equals(tag)) {
				title = XmlParserUtils.readTextAndEndTag(xpp).trim();
			} else if (rss && "description".equals(tag)) {
				text = XmlParserUtils.readTextAndEndTag(xpp).trim();
			} else if (rss && "pubDate".equals(tag)) {
				Matcher matcher = YEAR.matcher(XmlParserUtils.readTextAndEndTag(xpp));
				// A pubDate with no four-digit run leaves the year blank.
				year = matcher.find() ? matcher.group(1) : "";
			} else if (rss && "enclosure".equals(tag)) {
				enclosure = XmlParserUtils.getAttributeValueIgnoreCase(xpp, "url");
			} else if (ITUNES_NAMESPACE.equals(xpp.getNamespace()) && "author".equals(tag)) {
				artist = XmlParserUtils.readTextAndEndTag(xpp).trim();
			}
		}
		return channel;
	}
}
