/*
 * When the dialog it is attached to is cancelled, sets infoDialogVisible on the given Audio28211
 * to false.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio28211CancelListener implements DialogInterface.OnCancelListener {
	
	final Audio28211 audio;
	
	Audio28211CancelListener(final Audio28211 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.infoDialogVisible = false;
	}
}
