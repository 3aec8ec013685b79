/*
 * Runs when metadata for a stream item has loaded. It fills the activity's track-info fields from
 * the metadata, or from the item's title alone when loading failed, blanks the artist, album and
 * year fields, and then shows the info dialog. It also removes dialog 3 and clears
 * pendingTrackInfoItem and trackInfoTask, so the activity treats the request as finished.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Builds the stream's track-info text from loaded metadata, then opens dialog 2.
 */
final class Audio28211MetadataCallback implements MetadataListener3 {
	
	final Audio28211 activity;
	final AudioItem item;
	
	Audio28211MetadataCallback(Audio28211 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onMetadataReceived(StreamMetadata metadata) {
    	// Dialog 3 is removed before dialog 2 is shown, and removeDialog also drops its managed
    	// state, so it is built afresh next time.
    	activity.removeDialog(3);
    	activity.pendingTrackInfoItem = null;
    	
    	// A reference test, so only null or the shared empty() instance counts as a failed load.
    	if (metadata == null || metadata == StreamMetadata.empty()) {
    		// We were not able to load metadata.
    		
    		// Clear details values.
    		activity.itemTitle = item.getTitle();
            activity.metadataText = "";
    	}
    	else {
    		// Fetched once and reused for every line break in both texts.
    		String newline = System.getProperty("line.separator");
    		
    		// An empty song title leaves the item title on its own.
    		if (metadata.getSongTitle().length() > 0) {
    			// Example: title "A" and song "B" become "A", a blank line, "B", using the
    			// platform line separator.
    			activity.itemTitle = 
                    item.getTitle() + newline + newline + metadata.getSongTitle();
    		}
    		else {
    			activity.itemTitle = item.getTitle();
    		}
    		
    		// Nonzero stream status reads as online; then current, peak and max listeners and
    		// bitrate, one per line.
    		activity.metadataText = 			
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
    	
    	// Cleared on both paths so an earlier track's values never appear.
    	activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        
        // The item's location becomes the summary line.
        activity.itemSummary = item.getLocation();
        
        // Reset to 0 so a position left from an earlier dialog is not reused.
        activity.scrollPosition = 0;
        
        // The flag and task are set before showDialog(2), which builds and prepares the dialog, so
        // that setup sees these values.
        activity.infoDialogVisible = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
