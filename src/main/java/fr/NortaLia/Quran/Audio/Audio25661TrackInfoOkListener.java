/*
 * Button listener for Audio25661's track-info dialog that ignores which button was pressed and
 * only clears showingTrackInfo.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class Audio25661TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio25661 owner;
	
	Audio25661TrackInfoOkListener(Audio25661 audio) {
		owner = audio;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Keeps showingTrackInfo from outliving a dialog closed by any button.
		owner.showingTrackInfo = false;
	}
}
