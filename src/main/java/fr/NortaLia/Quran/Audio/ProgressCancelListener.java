/*
 * Clears the screen's showingTrackInfo flag when the dialog is cancelled, for example by the back
 * key.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio25672 audio;

	ProgressCancelListener(Audio25672 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
