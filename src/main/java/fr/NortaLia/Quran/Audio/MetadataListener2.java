package fr.NortaLia.Quran.Audio;

/**
 * Receives the result of a MetadataLoader. It is not called once that loader is cancelled.
 */
public interface MetadataListener2 {

    /** Called when the specified track-info is loaded. */   
    void onMetadataLoaded(TrackInfo info);
}
