/*
 * Background task that reads tag metadata from an asset file descriptor with
 * MediaMetadataRetriever and hands a TrackInfo to a listener on the main thread. doInBackground
 * passes its first argument to extractMetadata. That method builds the TrackInfo, or returns
 * TrackInfo.empty for a null descriptor or a runtime failure. Cancelling drops the listener, so no
 * result is delivered afterwards.
 */
package fr.NortaLia.Quran.Audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask extends AsyncTask implements TrackInfoTask {
	private MetadataListener2 listener;

	public MetadataLoadTask(final MetadataListener2 listener) {
		this.listener = listener;
	}

	private static TrackInfo extractMetadata(final AssetFileDescriptor... array) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// A null descriptor skips reading and falls through to the empty result at the end.
		if (array[0] != null) {
			try {
				final AssetFileDescriptor assetFileDescriptor = array[0];
				// Offset and length limit reading to this asset's slice of a possibly shared file.
				retriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
				// Falls back to the album artist when no artist is set
				return new TrackInfoBuilder().setTitle(retriever.extractMetadata(7))
						.setArtist(retriever.extractMetadata(2) != null ? retriever.extractMetadata(2) : retriever.extractMetadata(13))
						.setAlbum(retriever.extractMetadata(1)).setYear(retriever.extractMetadata(8))
						.setDuration(retriever.extractMetadata(9)).setGenre(retriever.extractMetadata(6)).build();
			} catch (IllegalArgumentException ex) {
				// setDataSource rejects a descriptor it cannot read with this exception; the
				// caller still gets an empty TrackInfo rather than null.
				ex.printStackTrace();
				return TrackInfo.empty();
			} catch (RuntimeException ex2) {
				ex2.printStackTrace();
				final TrackInfo empty = TrackInfo.empty();
				return empty;
			} finally {
				try { retriever.release(); } catch (final java.io.IOException ex3) { ex3.printStackTrace(); }
				// The screen hands the opened descriptor over; it is closed once read.
				try { array[0].close(); } catch (final java.io.IOException ex4) { ex4.printStackTrace(); }
			}
		}
		return TrackInfo.empty();
	}

	@Override
	protected final Object doInBackground(final Object[] p0) {
		// The first argument must be an AssetFileDescriptor, or the cast throws
		// ClassCastException. It is then passed on as a one-element varargs array.
		return extractMetadata((AssetFileDescriptor) p0[0]);
	}

	@Override
	protected final void onCancelled() {
		// Clearing the listener means the task no longer references the receiver after
		// cancellation.
		this.listener = null;
	}

	@Override
	protected final void onPostExecute(final Object o) {
		final TrackInfo trackInfo = (TrackInfo) o;
		// A result arriving after cancellation, or after the listener was cleared, is dropped.
		if (!this.isCancelled() && this.listener != null) {
			this.listener.onMetadataLoaded(trackInfo);
		}
	}
}
