/*
 * Fills the Audio26663 track info fields when metadata for an AudioItem has loaded. The title and
 * location come from the item, and artist, album and year come from the TrackInfo, or are blank
 * when it is null. The stream block is always blank. After dialog 3 is removed and the fields are
 * filled, it shows dialog 2.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Handles track metadata loading and shows the track info dialog.
 */
final class TrackInfoCallback implements MetadataListener2 {
   final Audio26663 owner;
   final AudioItem item;

   TrackInfoCallback(Audio26663 audio, AudioItem item)
   {
      owner = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackInfo info)
   {
      owner.removeDialog(3);
      Audio26663.clearTrackInfoItem(owner);
      owner.track_info_title = this.item.getTitle();

      if (info != null) {
         owner.track_info_artist = info.getArtist();
         owner.track_info_album = info.getAlbum();
         owner.track_info_year = info.getYear();
      } else {
         owner.track_info_artist = "";
         owner.track_info_album = "";
         owner.track_info_year = "";
      }

      owner.track_info_shoutcast = "";
      owner.track_info_description = this.item.getLocation();
      Audio26663.clearTrackInfoScroll(owner);
      owner.showingTrackInfo = true;
      // The task reference is cleared only after every field and the flag are set, just before the
      // dialog is shown.
      Audio26663.clearCurrentTask(owner);
      owner.showDialog(2);
   }
}
