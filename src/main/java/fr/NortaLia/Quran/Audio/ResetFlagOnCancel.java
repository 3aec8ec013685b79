/*
 * Clears Audio28055's showingTrackInfo flag when the dialog this listens to is cancelled.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class ResetFlagOnCancel implements DialogInterface.OnCancelListener {
	final Audio28055 activity;
	
	ResetFlagOnCancel(Audio28055 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
