/*
 * Fills the track-info fields from loaded tag data and shows dialog 2 after removing dialog 3. A
 * null TrackInfo leaves artist, album and year blank, and the stream summary is always blank.
 */
package fr.NortaLia.Quran.Audio;

final class TrackInfoCallback2
        implements MetadataListener2 {
    TrackInfoCallback2(Audio26694 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {

        audio.removeDialog(3);

        audio.clearTrackInfoItem();
        audio.trackInfoTitle = item.getTitle();
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getLocation();
        audio.resetTrackInfoScroll();

        audio.showingTrackInfo = true;
        // Unlike the item reference, the task reference is cleared only after every field is set,
        // just before showDialog(2).
        audio.clearTrackInfoTask();
        audio.showDialog(2);
    }

    final Audio26694 audio;
    final AudioItem item;
}
