/*
 * Clears the screen's showingTrackInfo flag on any dialog button click; the dialog and the button
 * pressed are ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	final Audio25672 audio;

	DialogClickListener(Audio25672 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.showingTrackInfo = false;
	}
}
