/*
 * Turns stream metadata for one item into track-info fields and then swaps dialog 3 for dialog 2.
 * With metadata, the title gains the song title and a block of stream statistics is built. With
 * null or the empty() object, only the item title remains. Artist, album and year are always
 * cleared.
 */
package fr.NortaLia.Quran.Audio;

final class StreamMetadataCallback implements MetadataListener3
{

	StreamMetadataCallback(Audio25657 activity1, AudioItem item1)
	{
		activity = activity1;
		item = item1;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata metadata)
	{
		activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		// The comparison with empty() is by reference; only that exact object is treated like
		// null.
		if(metadata != null && metadata != StreamMetadata.empty())
		{
			String lineBreak = System.getProperty("line.separator");
			// Example: item "Radio" with song "Song" gives "Radio", two line separators, then
			// "Song". An empty song title keeps just "Radio".
			if(metadata.getSongTitle().length() > 0)
	            activity.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(lineBreak).append(lineBreak).append(metadata.getSongTitle()).toString();
	        else
	            activity.trackInfoTitle = item.getTitle();
			// Builds five lines joined by line separators with no trailing one: online status
			// (status 0 means offline, any other value online), current and unique listeners, peak
			// listeners, max listeners and bitrate, each from a formatted string resource.
			activity.trackInfoShoutcast = (new StringBuilder()).append(metadata.getStatus() == 0 ? activity.getString(R.string.metadata_status_offline) : activity.getString(R.string.metadata_status_online)).append(lineBreak).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
	                Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())
	            })).append(lineBreak).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
	                Integer.valueOf(metadata.getPeakListeners())
	            })).append(lineBreak).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
	                Integer.valueOf(metadata.getMaxListeners())
	            })).append(lineBreak).append(activity.getString(R.string.metadata_bitrate, new Object[] {
	                Integer.valueOf(metadata.getBitrate())
	            })).toString();
		} else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// The location becomes the description, and the scroll reset opens the dialog at its top.
		activity.trackInfoDescription = item.getLocation();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
        activity.currentTask = null;
        activity.showDialog(2);
	}
	
	
	final Audio25657 activity;
	final AudioItem item;
}
