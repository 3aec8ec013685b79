/*
 * Immutable: every field is final and set once in the constructor, and a null song title is stored
 * as "", so getSongTitle never returns null.
 */
package fr.NortaLia.Quran.Audio;

/**
 * The status of a live stream as its server reports it (Shoutcast v1 status page, read by
 * RemoteInfoTask). Screens compare a result with empty() by identity: the empty instance means the
 * status could not be read.
 */
public final class StreamMetadata {

	/** Shared result of a failed read: offline, no listeners, no title. */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	/** The arguments follow the order of the status line: current,status,peak,max,unique,bitrate,song title. */
	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static StreamMetadata empty()
	{
		// Always the same object, which identity comparison relies on. A parsed status that also
		// reads 0,0,0,0,0,0 with no title is a separate object, so it is not taken for a failed
		// read.
		return EMPTY;
	}

	/** Nonzero when the stream is on the air. */
	public final int getStatus()
	{
		return this.status;
	}

	public final int getCurrentListeners()
	{
		return this.currentListeners;
	}

	public final int getUniqueListeners()
	{
		return this.uniqueListeners;
	}

	public final int getPeakListeners()
	{
		return this.peakListeners;
	}

	public final int getMaxListeners()
	{
		return this.maxListeners;
	}

	/** In kbit/s. */
	public final int getBitrate()
	{
		return this.bitrate;
	}

	/** The title now playing, "" when the server gives none. */
	public final String getSongTitle()
	{
		return this.songTitle;
	}
}
