package fr.NortaLia.Quran.Audio;

/**
 * A running track-info load (MetadataLoader, MetadataLoadTask or RemoteInfoTask), kept by a screen
 * so that cancelling the progress dialog can cancel it. AsyncTask's own cancel(boolean) implements it.
 */
public interface TrackInfoTask {

	/** Cancels the load; a cancelled load never calls its listener back. */
	boolean cancel(boolean mayInterruptIfRunning);
}
