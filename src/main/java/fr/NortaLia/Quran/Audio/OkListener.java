/*
 * Button listener that clears Audio25665's showingTrackInfo flag, whatever the button, and changes
 * nothing else.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class OkListener implements DialogInterface.OnClickListener {
	final Audio25665 owner;

	OkListener(Audio25665 audio) {
		owner = audio;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Keeps showingTrackInfo from outliving a dialog closed by any button.
		owner.showingTrackInfo = false;
	}
}
