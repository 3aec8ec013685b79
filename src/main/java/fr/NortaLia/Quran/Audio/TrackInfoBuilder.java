/*
 * Collects six text fields for a TrackInfo. Every field starts as an empty string, and each setter
 * turns null into an empty string, so the builder never holds null. Setters return the builder for
 * chaining, and build passes the builder itself to the TrackInfo constructor.
 */
package fr.NortaLia.Quran.Audio;

public final class TrackInfoBuilder {

	String title = "";
	String artist = "";
	String album = "";
	String year = "";
	String duration = "";
	String genre = "";

	public final TrackInfo build()
	{
		return new TrackInfo(this);
	}

	public final TrackInfoBuilder setTitle(String title)
	{
		this.title = title != null ? title : "";
		return this;
	}

	public final TrackInfoBuilder setArtist(String artist)
	{
		this.artist = artist != null ? artist : "";
		return this;
	}

	public final TrackInfoBuilder setAlbum(String album)
	{
		this.album = album != null ? album : "";
		return this;
	}

	public final TrackInfoBuilder setYear(String year)
	{
		this.year = year != null ? year : "";
		return this;
	}

	public final TrackInfoBuilder setDuration(String duration)
	{
		this.duration = duration != null ? duration : "";
		return this;
	}

	public final TrackInfoBuilder setGenre(String genre)
	{
		this.genre = genre != null ? genre : "";
		return this;
	}
}
