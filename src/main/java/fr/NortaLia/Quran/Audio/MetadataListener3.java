package fr.NortaLia.Quran.Audio;

/**
 * Receives the result of a RemoteInfoTask. It is not called once that task is cancelled.
 */
public interface MetadataListener3 {

	/** Called with the stream's status, or with StreamMetadata.empty() when it could not be read. */
	void onMetadataReceived(StreamMetadata metadata);
}
