package fr.NortaLia.Quran.Audio;

/**
 * Handles stream metadata and shows the track info dialog.
 */
final class StreamMetadataCallback2 implements MetadataListener3 {
   final Audio26665 owner;
   final AudioItem item;

   StreamMetadataCallback2(Audio26665 audio, AudioItem item)
   {
      owner = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataReceived(StreamMetadata metadata)
   {
      owner.removeDialog(3);
      owner.clearTrackInfoItem();
      // StreamMetadata.empty() is handled like null. Both give a plain title and an empty stream
      // block.
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String lineSep = System.getProperty("line.separator");
         String status;
         // The stream title is appended after a blank line only when it is non-empty.
         if (metadata.getSongTitle().length() > 0) {
            owner.trackInfoTitle = this.item.getTitle() + lineSep + lineSep + metadata.getSongTitle();
         } else {
            owner.trackInfoTitle = this.item.getTitle();
         }

         // A nonzero getStatus() picks the online string. Five lines follow, each separated by the line
         // separator, with none after bitrate.
         StringBuilder builder = (new StringBuilder()).append(metadata.getStatus() != 0 ? owner.getString(R.string.metadata_status_online) : owner.getString(R.string.metadata_status_offline)).append(lineSep);
         // The current-listeners string takes two arguments, getCurrentListeners() then getUniqueListeners(), and its format must
         // expect both.
         Object[] args = new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())};
         status = owner.getString(R.string.metadata_current_listeners, args);
         builder = builder.append(status).append(lineSep);
         Object[] peakArgs = new Object[]{Integer.valueOf(metadata.getPeakListeners())};
         status = owner.getString(R.string.metadata_peak_listeners, peakArgs);
         builder = builder.append(status).append(lineSep);
         Object[] maxArgs = new Object[]{Integer.valueOf(metadata.getMaxListeners())};
         status = owner.getString(R.string.metadata_max_listeners, maxArgs);
         builder = builder.append(status).append(lineSep);
         Object[] bitrateArgs = new Object[]{Integer.valueOf(metadata.getBitrate())};
         status = owner.getString(R.string.metadata_bitrate, bitrateArgs);
         owner.trackInfoShoutcast = builder.append(status).toString();
      } else {
         owner.trackInfoTitle = this.item.getTitle();
         owner.trackInfoShoutcast = "";
      }

      // Stream items never carry artist, album or year, so these stay blank in both branches.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoDescription = this.item.getLocation();
      owner.resetTrackInfoScroll();
      owner.showingTrackInfo = true;
      owner.clearTrackInfoTask();
      owner.showDialog(2);
   }
}
