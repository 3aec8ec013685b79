/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info, using the Audio28216
 * instance as the toast's Context.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class Audio28216TrackInfoErrorRunnable implements Runnable {
	
	final Audio28216 audio;
	
	Audio28216TrackInfoErrorRunnable(final Audio28216 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
