/*
 * Clears Audio28055's showingTrackInfo flag when any button of the dialog is pressed; the which
 * argument is ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class ResetFlagOnClick implements DialogInterface.OnClickListener {
	final Audio28055 activity;
	
	ResetFlagOnClick(Audio28055 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
