/*
 * Fills the Audio26665 track info fields when metadata for an AudioItem has loaded. The title and
 * location come from the item, and artist, album and year come from the TrackInfo, or are blank
 * when it is null. The stream block is blank. After dialog 3 is removed, it shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Handles track metadata loading and shows the track info dialog.
 */
final class TrackInfoCallbackAlt implements MetadataListener2 {
   final Audio26665 owner;
   final AudioItem item;

   TrackInfoCallbackAlt(Audio26665 audio, AudioItem item)
   {
      owner = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackInfo info)
   {
      owner.removeDialog(3);
      owner.clearTrackInfoItem();
      owner.trackInfoTitle = this.item.getTitle();

      if (info != null) {
         owner.trackInfoArtist = info.getArtist();
         owner.trackInfoAlbum = info.getAlbum();
         owner.trackInfoYear = info.getYear();
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.getLocation();
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      // The task is cleared only once every field is set, just before showDialog(2).
      owner.clearTrackInfoTask();
      owner.showDialog(2);
   }
}
