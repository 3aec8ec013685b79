/*
 * Any button clears the owner's showingTrackInfo flag, whatever whichButton is; the dialog
 * dismisses itself.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
	final Audio25660 owner;
	
	DismissOnClickListener(Audio25660 audio) {
		owner = audio;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		owner.showingTrackInfo = false;
	}
}
