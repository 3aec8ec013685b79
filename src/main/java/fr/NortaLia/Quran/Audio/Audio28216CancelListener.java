/*
 * When the dialog it is attached to is cancelled, sets infoDialogVisible on the given Audio28216
 * to false.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio28216CancelListener implements DialogInterface.OnCancelListener {
	
	final Audio28216 audio;
	
	Audio28216CancelListener(final Audio28216 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.infoDialogVisible = false;
	}
}
