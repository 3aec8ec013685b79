/*
 * Fills the owner's track info fields for one item from loaded metadata and opens dialog 2. Title
 * and location come from the item; artist, album and year come from the TrackInfo, or are empty
 * when it is null.
 */
package fr.NortaLia.Quran.Audio;

final class Audio25664TrackInfoCallback
    implements MetadataListener2 {
    final Audio25664 audio;
    final AudioItem item;

    Audio25664TrackInfoCallback(Audio25664 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    public final void onMetadataLoaded(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio25664.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.getTitle();
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getLocation();
        Audio25664.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // The task is cleared only after every field is set, just before the dialog opens.
        Audio25664.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
