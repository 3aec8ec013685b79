/*
 * Cancel listener for Audio25661's track-info dialog; its only effect is lowering the owner's
 * showingTrackInfo flag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25661TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio25661 owner;
	
	Audio25661TrackInfoCancelListener(Audio25661 audio) {
		owner = audio;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling resets showingTrackInfo, which the show paths set to true.
		owner.showingTrackInfo = false;
	}
}
