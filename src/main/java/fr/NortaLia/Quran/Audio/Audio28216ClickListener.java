/*
 * Any click on the dialog it is attached to sets infoDialogVisible on the given Audio28216 to
 * false, whichever button was pressed.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio28216ClickListener implements DialogInterface.OnClickListener {
	
	final Audio28216 audio;
	
	Audio28216ClickListener(final Audio28216 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		audio.infoDialogVisible = false;
	}
}
