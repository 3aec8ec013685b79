/*
 * Cancel listener for Audio25665's track-info dialog that only lowers the owner's showingTrackInfo
 * flag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25665DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio25665 owner;

	Audio25665DialogCancelListener(Audio25665 audio) {
		owner = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling resets showingTrackInfo, which the show paths set to true.
		owner.showingTrackInfo = false;
	}
}
