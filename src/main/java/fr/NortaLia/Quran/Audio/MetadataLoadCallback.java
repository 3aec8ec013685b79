/*
 * Turns stream metadata for one item into Audio28055's track-info fields, then shows dialog 2. It
 * first removes dialog 3 and clears the pending item. With no metadata the title is the item's
 * own; otherwise the song title is appended and a multi-line block of online status, listener
 * counts and bitrate is built. Artist, album and year are blanked in both cases, the path comes
 * from the item location, and the scroll is reset. The task reference is cleared just before the
 * dialog opens.
 */
package fr.NortaLia.Quran.Audio;

final class MetadataLoadCallback implements MetadataListener3 {
	final Audio28055 activity;
	final AudioItem item;
	
	MetadataLoadCallback(Audio28055 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
    public final void onMetadataReceived(StreamMetadata metadata) {
    	
    	activity.removeDialog(3);
    	
    	Audio28055.clearTrackInfoItem(activity);
    	
    	// The empty check compares by reference, not with equals.
    	if (metadata == null || metadata == StreamMetadata.empty()) {
    		// We were not able to load metadata.
    		
    		// Clear details values.
    		activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
    	}
    	else {
    		String newline = System.getProperty("line.separator");
    		
    		// Example: item title "Station" and song "Track" give "Station", two line separators,
    		// then "Track"; an empty song title keeps just "Station".
    		if (metadata.getSongTitle().length() > 0) {
    			activity.trackInfoTitle = 
                    item.getTitle() + newline + newline + metadata.getSongTitle();
    		}
    		else {
    			activity.trackInfoTitle = item.getTitle();
    		}
    		
    		activity.trackInfoShoutcast = 			
                ((metadata.getStatus() != 0) ? 
                		activity.getString(R.string.metadata_status_online) : 
                	activity.getString(R.string.metadata_status_offline)) +
                
                newline + 
                activity.getString(R.string.metadata_current_listeners, 
                		metadata.getCurrentListeners(), 
                		metadata.getUniqueListeners()) +
                newline +
                activity.getString(R.string.metadata_peak_listeners, 
                		metadata.getPeakListeners()) +
                newline +
                activity.getString(R.string.metadata_max_listeners, 
                		metadata.getMaxListeners()) +
                
                newline + 
                activity.getString(R.string.metadata_bitrate, 
            			metadata.getBitrate());
    	}
    	
    	activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        
        activity.trackInfoPath = item.getLocation();
        
        Audio28055.resetTrackInfoScroll(activity);
        
        // Set before the dialog shows; ResetFlagOnCancel and ResetFlagOnClick clear it again.
        activity.showingTrackInfo = true;
        Audio28055.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
