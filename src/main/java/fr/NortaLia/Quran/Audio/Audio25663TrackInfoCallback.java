/*
 * Fills the owner's track info fields for one item from loaded metadata and opens dialog 2. Title
 * and location come from the item; artist, album and year come from the TrackInfo, or are empty
 * when it is null.
 */
package fr.NortaLia.Quran.Audio;

final class Audio25663TrackInfoCallback
    implements MetadataListener2 {
    final Audio25663 audio;
    final AudioItem item;

    Audio25663TrackInfoCallback(Audio25663 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    public final void onMetadataLoaded(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio25663.clearTrackInfoItem(audio);
        audio.trackTitle = item.getTitle();
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.getArtist();
            audio.trackAlbum = trackinfo.getAlbum();
            audio.trackYear = trackinfo.getYear();
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.getLocation();
        Audio25663.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The task is cleared only after every field is set, just before the dialog opens.
        Audio25663.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
