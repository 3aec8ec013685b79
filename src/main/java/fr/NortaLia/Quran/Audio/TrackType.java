/*
 * Each constant keeps the lower-case name written in the arrays. parse turns that text back into a
 * constant, and each is-method answers true for exactly one type.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Type of a track, as written in a screen's AudioNNNNN_track_types array.
 */
public enum TrackType {
	/** A file bundled under the assets folder of the playlist. */
	ASSET("asset"),
	/** A remote audio file, which can be downloaded and cached. */
	URL("url"),
	/** A live stream. */
	STREAM("stream"),
	/** An RSS 2.0 podcast feed, expanded into one {@link #URL} track per enclosure. */
	FEED("feed");

	private final String name;

	private TrackType(String name) {
		this.name = name;
	}

	/**
	 * @return the type named in a track types array (case and surrounding blanks ignored), or
	 *         null for an unknown or null name
	 */
	public static TrackType parse(String name) {
		if (name != null) {
			// Trimming comes before the case-insensitive compare, so " Stream " matches STREAM.
			String trimmed = name.trim();
			for (TrackType type : values()) {
				if (type.name.equalsIgnoreCase(trimmed)) {
					return type;
				}
			}
		}
		// An empty or blank name also ends here, as no type's name is empty.
		return null;
	}

	/**
	 * @return the name used in the track types array
	 */
	public String getName() {
		return name;
	}

	public boolean isLiveStream() {
		return this == STREAM;
	}

	public boolean isAsset() {
		return this == ASSET;
	}

	public boolean isDownloadable() {
		// Only URL counts; ASSET, STREAM and FEED all answer false.
		return this == URL;
	}

	/**
	 * @return true if an entry of this type is replaced by other tracks when a playlist is built
	 */
	public boolean isExpandable() {
		return this == FEED;
	}
}
