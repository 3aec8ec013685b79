package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

/**
 * Works with OnClickResetListener so showingTrackInfo is cleared whichever way the dialog closes.
 */
final class OnCancelResetListener implements DialogInterface.OnCancelListener
{
	final Audio25671 audio;

	OnCancelResetListener(Audio25671 ad)
	{
		this.audio = ad;
	}

	// Clears the track info flag when the dialog is cancelled
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		audio.showingTrackInfo = false;
	}
}
