/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; as it
 * touches views, it has to run on the main thread.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class TrackErrorToastRunnable implements Runnable {
	final Audio25673 audio;

	TrackErrorToastRunnable(Audio25673 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
