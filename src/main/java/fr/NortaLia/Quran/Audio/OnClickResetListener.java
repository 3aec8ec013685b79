package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

/**
 * The which argument is ignored. Every button, positive or negative, clears the flag.
 */
final class OnClickResetListener implements android.content.DialogInterface.OnClickListener
{
	final Audio25671 audio;

	OnClickResetListener(Audio25671 ad)
	{
		this.audio = ad;
	}

	// Clears the track info flag when a dialog button is clicked
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		audio.showingTrackInfo = false;
	}
}
