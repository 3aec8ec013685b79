/*
 * Reads the title, artist, album, year, duration and genre of a media path on a background thread
 * with MediaMetadataRetriever, and hands the resulting TrackInfo to a listener on the UI thread.
 * doInBackground passes the execute arguments to extractInfo; onPostExecute delivers the result
 * only if the task was not cancelled, and onCancelled drops the listener.
 */
package fr.NortaLia.Quran.Audio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;

public final class MetadataLoader extends AsyncTask<String, Integer, TrackInfo> implements TrackInfoTask {

	/** The listener to be notified of the metadata event. */
	private MetadataListener2 listener;
	
	public MetadataLoader(MetadataListener2 listener)
	{
		this.listener = listener;
	}
	
	@Override protected TrackInfo doInBackground(String... paths) 
	{	
    	return MetadataLoader.extractInfo(paths);
	}
    
	@Override protected void onCancelled()
	{
		this.listener = null;
	}
	
    @Override protected void onPostExecute(TrackInfo info)
    {
    	if ((!this.isCancelled()) && (this.listener != null))
        	this.listener.onMetadataLoaded(info);
    }
    
    /**
     * Only the first argument is read; when it is null or empty, or reading fails, the result is
     * TrackInfo.empty(), and the retriever is released in every case where reading was attempted.
     */
    private static TrackInfo extractInfo(String... args)
    {
		// Get the meta data
		MediaMetadataRetriever metadata = new MediaMetadataRetriever();
		
		// Document URI?
		if ((args[0] != null) && (args[0].length() > 0)) 
		{
			try
			{
				// API level 14 and later accept request headers:
				if (Build.VERSION.SDK_INT >= 14)
					metadata.setDataSource(args[0], new HashMap<String, String>());
				// For older Android versions:
				else
					metadata.setDataSource(args[0]);
				
				// The artist falls back to the album artist when the artist key is missing, and
				// the builder turns missing values into empty strings.
				return new TrackInfoBuilder()
					.setTitle(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
							metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
							metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.setAlbum(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
			}
			catch (IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
			catch (RuntimeException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// Release the metadata handler:
				try { metadata.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
			}
		}
		
		//return blank track
		return TrackInfo.empty();
    }
}
