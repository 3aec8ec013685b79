/*
 * Cancel listener for an Audio27230 dialog; it writes only the owner's flag and leaves the dialog
 * itself alone.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class TrackInfoCancelListener2 implements DialogInterface.OnCancelListener {
	final Audio27230 owner;

	TrackInfoCancelListener2(Audio27230 audio) {
		owner = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling resets showingTrackInfo, which the show paths set to true.
		owner.showingTrackInfo = false;
	}
}
