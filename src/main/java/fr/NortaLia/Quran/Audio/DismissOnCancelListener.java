/*
 * Cancelling the dialog, by back key or outside touch, clears the owner's showingTrackInfo flag
 * and nothing else.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
	final Audio25660 owner;
	
	DismissOnCancelListener(Audio25660 audio) {
		owner = audio;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		owner.showingTrackInfo = false;
	}
}
