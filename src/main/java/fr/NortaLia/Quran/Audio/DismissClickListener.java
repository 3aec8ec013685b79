/*
 * Clears the screen's showingTrackInfo flag on any dialog button click; the dialog and the button
 * pressed are ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final Audio25673 audio;

	DismissClickListener(Audio25673 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
