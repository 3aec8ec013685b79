/*
 * Button listener for an Audio27230 dialog; it ignores which button was pressed and changes
 * nothing but the owner's flag.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class TrackInfoOkListener2 implements DialogInterface.OnClickListener {
	final Audio27230 owner;

	TrackInfoOkListener2(Audio27230 audio) {
		owner = audio;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Keeps showingTrackInfo from outliving a dialog closed by any button.
		owner.showingTrackInfo = false;
	}
}
