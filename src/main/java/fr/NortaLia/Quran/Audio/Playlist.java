/*
 * Holds a screen's tracks and its playback position, guarding the mutable state with the object's
 * monitor so that the screen and the audio service can share one instance. Tracks never change
 * after construction; only order, the current play position and the modes move. Every position
 * argument and currentIndex are play positions, mapped through order to tracks, and -1 means no
 * current track. toJson and fromJson round-trip everything but the player state, a shuffled order
 * included.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current track, a repeat mode, a playlist (shuffle)
 * mode and the state of the player playing it. Built by {@link PlaylistBuilder}, saved and read
 * by {@link PlaylistStore}.
 * <p>
 * The tracks keep their source order; the play order is a permutation of it, changed by
 * {@link #shuffle()} and restored when the mode goes back to {@link PlaylistMode#SEQUENTIAL}.
 */
public class Playlist {

	/**
	 * One generator shared by all playlists for shuffle.
	 */
	private static final Random RANDOM = new Random();

	/** Also the folder of the bundled tracks, e.g. "Audio25663/playlist_247539_62321_25663". */
	private final String id;
	/** Class name of the screen owning the playlist. */
	private final String name;
	private final PlaylistSource source;
	private final String description;
	private final String category;
	private final String author;
	private final String options;
	/** Tracks in source order. */
	private final AudioItem[] tracks;
	/** Play position to index in {@link #tracks}. */
	private final int[] order;

	/**
	 * A play position, or -1 when the playlist is empty or automatic advance ran past the end.
	 */
	private int currentIndex;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private PlayerState playerState = PlayerState.Stopped;

	/**
	 * @param items the tracks in source order, which is also the play order
	 */
	Playlist(String id, String name, PlaylistSource source, String description, String category,
			String author, String options, List<AudioItem> items) {
		// A null id or name becomes "", so isSamePlaylist and toJson use them without null checks;
		// the other text fields may stay null, and toJson leaves those keys out.
		this.id = id != null ? id : "";
		this.name = name != null ? name : "";
		this.source = source != null ? source : PlaylistSource.AUTOMATIC;
		this.description = description;
		this.category = category;
		this.author = author;
		this.options = options;
		this.tracks = items.toArray(new AudioItem[items.size()]);
		this.order = new int[tracks.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		this.currentIndex = tracks.length > 0 ? 0 : -1;
	}

	/**
	 * Tells whether the track arrays of a screen hold an entry that expands into other tracks
	 * (a `feed`), so that the playlist must be built by its playlist manager.
	 * 
	 * @return false also when an array is missing
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		try {
			Resources res = context.getResources();
			String[] types = res.getStringArray(typesResId);
			String[] files = res.getStringArray(filesResId);
			// Only pairs present in both arrays are checked: with 3 types and 2 files, the third
			// type is ignored. Blank file entries do not count, as build skips them too.
			for (int i = 0; i < types.length && i < files.length; i++) {
				TrackType type = TrackType.parse(types[i]);
				if (type != null && type.isExpandable() && files[i].trim().length() > 0) {
					return true;
				}
			}
		} catch (Resources.NotFoundException e) {
			// no arrays: nothing to expand
		}
		return false;
	}

	/**
	 * @return true if the playlist code runs in debug mode (it never does)
	 */
	public static boolean isDebugEnabled() {
		return false;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the class name of the owning screen
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the assets folder of the bundled tracks, which is the id
	 */
	public String getFolder() {
		return id;
	}

	public PlaylistSource getSource() {
		return source;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getAuthor() {
		return author;
	}

	public String getOptions() {
		return options;
	}

	public int size() {
		return tracks.length;
	}

	/**
	 * @return the track at a play position, or null for an invalid position
	 */
	public synchronized AudioItem getItem(int index) {
		// With order {2, 0, 1}, getItem(0) returns tracks[2], the third source track.
		return isValidIndex(index) ? tracks[order[index]] : null;
	}

	/**
	 * @return the uri of the track at a play position, or null for an invalid position
	 */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public boolean isValidIndex(int index) {
		// order has the same length as tracks, so this bound fits play positions and source
		// indexes alike.
		return index >= 0 && index < tracks.length;
	}

	/**
	 * @return the play position of the current track, -1 if there is none
	 */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * @param index a play position; any invalid one means "no current track" (-1)
	 */
	public synchronized void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public synchronized boolean isCurrentIndex(int index) {
		// -1 never matches, so with no current track no row counts as current.
		return index != -1 && index == currentIndex;
	}

	/**
	 * @return the current track, or null if there is none
	 */
	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * @return the first play position holding the same track, or -1
	 */
	public synchronized int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.length; i++) {
			// Returns a play position, not a source index; the two differ after a shuffle.
			if (tracks[order[i]].isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the first play position of a track with this uri, or -1
	 */
	public synchronized int indexOfUri(String uri) {
		for (int i = 0; i < tracks.length; i++) {
			// A null uri argument never matches, since equals returns false for null.
			if (tracks[order[i]].getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public synchronized void setRepeatMode(RepeatMode mode) {
		repeatMode = mode != null ? mode : RepeatMode.OFF;
	}

	public synchronized PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	/**
	 * Going back to {@link PlaylistMode#SEQUENTIAL} restores the source order, the current track
	 * staying current. Switching to {@link PlaylistMode#SHUFFLE} does not shuffle by itself: call
	 * {@link #shuffle()}.
	 */
	public synchronized void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode != null ? mode : PlaylistMode.SEQUENTIAL;
		if (playlistMode == PlaylistMode.SEQUENTIAL) {
			// The current track is remembered by source index before order is reset: with order
			// {2, 0, 1} and currentIndex 0, current is 2 and becomes the new currentIndex, still
			// the same track.
			int current = isValidIndex(currentIndex) ? order[currentIndex] : -1;
			for (int i = 0; i < order.length; i++) {
				order[i] = i;
			}
			currentIndex = current;
		}
	}

	public synchronized PlayerState getPlayerState() {
		return playerState;
	}

	public synchronized void setPlayerState(PlayerState state) {
		playerState = state != null ? state : PlayerState.Stopped;
	}

	/**
	 * Puts the tracks in a random order. The current track stays current and moves to the first
	 * position, so that the rest of the playlist follows it.
	 */
	public synchronized void shuffle() {
		int current = isValidIndex(currentIndex) ? order[currentIndex] : -1;
		// Fisher–Yates: each position from the end swaps with a random one at or before it, so
		// every order is equally likely.
		for (int i = order.length - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// With no current track the shuffled order stands and currentIndex stays -1. Otherwise, if
		// order came out {1, 2, 0} with current track 0, that track is found at position 2 and
		// swapped to the front, giving {0, 2, 1}.
		if (current != -1) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == current) {
					order[i] = order[0];
					order[0] = current;
					break;
				}
			}
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the previous track; from the first track (or none) wraps to the last.
	 */
	public synchronized void previous() {
		if (tracks.length == 0) {
			currentIndex = -1;
		} else if (currentIndex <= 0) {
			currentIndex = tracks.length - 1;
		} else {
			currentIndex--;
		}
	}

	/**
	 * Moves to the next track. {@link AdvanceMode#MANUAL} wraps from the last track to the first.
	 * {@link AdvanceMode#AUTOMATIC} follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps,
	 * OFF leaves no current track (-1) past the last one.
	 */
	public synchronized void advance(AdvanceMode mode) {
		if (tracks.length == 0) {
			currentIndex = -1;
		} else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			if (currentIndex == -1) {
				currentIndex = 0;
			}
		} else if (currentIndex + 1 < tracks.length) {
			currentIndex++;
		} else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
			currentIndex = -1;
		} else {
			currentIndex = 0;
		}
	}

	/**
	 * @return true if other is this screen's playlist: same id and same owner
	 */
	public boolean isSamePlaylist(Playlist other) {
		// Tracks, order and modes are not compared, so a rebuilt copy of the same screen's
		// playlist matches.
		return other != null && id.equals(other.id) && name.equals(other.name);
	}

	/**
	 * @return true if other is the same playlist with the same tracks in the same order
	 */
	public boolean isIdentical(Object other) {
		// The current track and the modes are not compared.
		return other instanceof Playlist && isSamePlaylist((Playlist) other)
				&& hasSameOrder((Playlist) other);
	}

	/**
	 * @return true if other holds the same tracks in the same play order
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < tracks.length; i++) {
			// getItem maps through each playlist's own order, so two playlists holding the same
			// tracks in different shuffles do not match.
			if (!AudioItem.isSameItem(getItem(i), other.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the playlist as the JSON object {@link PlaylistStore} writes
	 */
	synchronized JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("source", source.name());
		json.putOpt("description", description);
		json.putOpt("category", category);
		json.putOpt("author", author);
		json.putOpt("options", options);
		json.put("repeatMode", repeatMode.name());
		json.put("playlistMode", playlistMode.name());
		// currentIndex is a play position, meaningful only together with the saved order.
		json.put("currentIndex", currentIndex);
		JSONArray items = new JSONArray();
		// Tracks are written in source order with the order array beside them, so reading them
		// back gives the same shuffle. The item's location goes under the "description" key.
		for (AudioItem track : tracks) {
			JSONObject item = new JSONObject();
			item.put("title", track.getTitle());
			item.put("uri", track.getUri());
			item.put("description", track.getLocation());
			item.put("type", track.getSource().getName());
			item.put("album", track.getAlbum());
			item.put("artist", track.getArtist());
			item.put("year", track.getYear());
			items.put(item);
		}
		json.put("items", items);
		JSONArray playOrder = new JSONArray();
		for (int index : order) {
			playOrder.put(index);
		}
		json.put("order", playOrder);
		return json;
	}

	/**
	 * Reads a playlist written by {@link #toJson()}. The player state is not kept.
	 * 
	 * @throws JSONException if a member is missing or the play order is not a permutation
	 */
	static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray items = json.getJSONArray("items");
		List<AudioItem> list = new ArrayList<AudioItem>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			list.add(new AudioItem(item.getString("title"), item.getString("uri"),
					item.optString("description"), TrackType.parse(item.getString("type")),
					item.optString("album"), item.optString("artist"), item.optString("year")));
		}
		Playlist playlist = new Playlist(json.getString("id"), json.getString("name"),
				PlaylistSource.valueOf(json.getString("source")), json.optString("description", null),
				json.optString("category", null), json.optString("author", null),
				json.optString("options", null), list);
		JSONArray playOrder = json.getJSONArray("order");
		// seen marks source indexes already used: an order of [0, 0, 2] fails at the second 0, and
		// [0, 1] for three items fails the length check.
		boolean[] seen = new boolean[list.size()];
		if (playOrder.length() != seen.length) {
			throw new JSONException("play order of " + playOrder.length() + " for " + seen.length + " items");
		}
		for (int i = 0; i < seen.length; i++) {
			int index = playOrder.getInt(i);
			if (index < 0 || index >= seen.length || seen[index]) {
				throw new JSONException("bad play order");
			}
			seen[index] = true;
			playlist.order[i] = index;
		}
		// valueOf throws IllegalArgumentException for a mode name it does not know.
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		// Set on the field rather than through setPlaylistMode, which would reset order to the
		// source order for SEQUENTIAL; the saved order is kept as read.
		playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
		// Goes through setCurrentIndex, so a saved index out of range becomes -1.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	@Override
	public String toString() {
		return id + " (" + tracks.length + " tracks)";
	}
}
