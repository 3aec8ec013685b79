/*
 * Immutable: the constructor copies the builder's six fields once, so later changes to the builder
 * do not reach a built TrackInfo.
 */
package fr.NortaLia.Quran.Audio;

/**
 * The tags of one track, as read by MetadataLoader or MetadataLoadTask. Built by TrackInfoBuilder,
 * so no field is ever null.
 */
public final class TrackInfo {

	/** Shared blank track, returned when the tags cannot be read. */
	private static final TrackInfo EMPTY = new TrackInfoBuilder().build();

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	/**
	 * Reads the builder's fields directly rather than through getters, so those fields must stay
	 * visible to this package.
	 */
	public TrackInfo(TrackInfoBuilder builder)
	{
		this.title = builder.title;
		this.artist = builder.artist;
		this.album = builder.album;
		this.year = builder.year;
		this.duration = builder.duration;
		this.genre = builder.genre;
	}

	public static TrackInfo empty()
	{
		// Always the same instance, built once when the class loads.
		return EMPTY;
	}

	public final String getTitle()
	{
		return this.title;
	}

	public final String getArtist()
	{
		return this.artist;
	}

	public final String getAlbum()
	{
		return this.album;
	}

	public final String getYear()
	{
		return this.year;
	}
}
