/*
 * When stream metadata arrives, removes dialog 3, fills the activity's track-info fields and shows
 * dialog 2. With usable metadata, the title gains the song name and a status, listener and bitrate
 * summary is built. Otherwise only the item title is shown and the summary is empty.
 */
package fr.NortaLia.Quran.Audio;

final class MetadataResultCallback implements MetadataListener3
{
	final AudioItem item;
	final Audio25672 audio;

	MetadataResultCallback(Audio25672 ad, AudioItem item)
	{
		this.audio = ad;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata metadata)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoItem();

		// The empty marker is compared by reference, so only that exact instance counts as no
		// metadata.
		if(metadata != null && metadata != StreamMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			String trackName = metadata.getSongTitle();
			// For example, item "Radio" and song "X" give "Radio", a blank line, then "X". An
			// empty song name leaves just "Radio".
			if(trackName.length() > 0)
			{
				audio.trackInfoTitle = item.getTitle() + separator + separator + trackName;
			}
			else
			{
				audio.trackInfoTitle = item.getTitle();
			}
			StringBuilder builder = new StringBuilder();
						  String statusString;

			int streamStatus = metadata.getStatus();
			// Any non-zero status counts as online.
			if(streamStatus != 0)
			{
				statusString = audio.getString(R.string.metadata_status_online);
			}
			else
			{
				statusString = audio.getString(R.string.metadata_status_offline);
			}
			
			// The summary has five lines joined by the platform line separator, with none after
			// the bitrate.
			builder.append(statusString).append(separator);
			builder.append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(separator);
			builder.append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(separator);
			builder.append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(separator);
			builder.append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())));

			audio.trackInfoShoutcast = builder.toString();
		}
		else
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		
		// Artist, album and year stay blank for a stream.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getLocation();
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		
		audio.clearTrackInfoTask();
		
		audio.showDialog(2);
	}
}
