/*
 * Holds one immutable playlist track whose fields are normalized at construction, so no getter
 * returns null. Two items are the same track when isSameAs holds (uri, type and title); the uri is
 * also the track's cache key. writeToParcel and CREATOR must read and write the fields in the same
 * order, with the type sent as its name and turned back by TrackType.parse.
 */
package fr.NortaLia.Quran.Audio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. Immutable; it travels in intents, hence Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * Every field of this shared item is empty, so isSameAs matches it only with another item that
	 * has an empty uri and title and the ASSET type.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, "", "", "");

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow the write order of
			// writeToParcel: title, uri, location, type name, album, artist, year.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.parse(in.readString()), in.readString(), in.readString(),
					in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private final String title;
	/** File name of an asset track, URL of any other. */
	private final String uri;
	/** Description text of the track. */
	private final String location;
	private final TrackType source;
	private final String album;
	private final String artist;
	private final String year;

	/**
	 * Null strings are stored as "", a null type as {@link TrackType#ASSET}.
	 */
	public AudioItem(String title, String uri, String location, TrackType source, String album,
			String artist, String year) {
		this.title = title != null ? title : "";
		this.uri = uri != null ? uri : "";
		this.location = location != null ? location : "";
		this.source = source != null ? source : TrackType.ASSET;
		this.album = album != null ? album : "";
		this.artist = artist != null ? artist : "";
		this.year = year != null ? year : "";
	}

	/**
	 * @return the item standing for "no track"
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe {@link #isSameAs(AudioItem)}: two nulls are the same item.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// Example: isSameItem(null, null) is true, isSameItem(null, x) is false, and isSameItem(x,
		// null) is false through isSameAs.
		return a == null ? b == null : a.isSameAs(b);
	}

	/**
	 * @return true if other is the same track: same uri, type and title
	 */
	public boolean isSameAs(AudioItem other) {
		// location, album, artist and year are not compared, so two items that differ only there
		// count as the same track.
		return other != null && uri.equals(other.uri) && source == other.source
				&& title.equals(other.title);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return the file name of an asset track or the URL of any other; also the track's key
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @return the description of the track
	 */
	public String getLocation() {
		return location;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getYear() {
		return year;
	}

	/**
	 * @return the type of the track
	 */
	public TrackType getSource() {
		return source;
	}

	public boolean isDownloadable() {
		return source.isDownloadable();
	}

	/**
	 * @return true if the uri is a public URL worth showing next to the title
	 */
	public boolean isUriShown() {
		return !source.isAsset() && uri.length() > 0;
	}

	public boolean isAsset() {
		return source.isAsset();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(location);
		out.writeString(source.getName());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	@Override
	public String toString() {
		// An item without a title shows its uri, and the empty item gives ""; AudioService turns
		// "" into the no_track text.
		return title.length() > 0 ? title : uri;
	}
}
