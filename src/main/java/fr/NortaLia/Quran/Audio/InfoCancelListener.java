/*
 * Clears Audio28171.showingTrackInfo when the info dialog is cancelled, for example by the back
 * key, so the flag never stays set for a dialog that is gone.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class InfoCancelListener implements DialogInterface.OnCancelListener {
	
	final Audio28171 activity;
	
	InfoCancelListener(final Audio28171 activity) {
		this.activity = activity;
	}
	
	/**
	 * Cancelling the dialog clears the visibility flag, the same as pressing a button.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
