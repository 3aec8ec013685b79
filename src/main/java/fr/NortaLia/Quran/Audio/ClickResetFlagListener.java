/*
 * Click listener that clears showingTrackInfo for any button, because the which argument is
 * ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class ClickResetFlagListener
	implements DialogInterface.OnClickListener
{

	ClickResetFlagListener(Audio25657 audio)
	{
		activity = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.showingTrackInfo = false;
	}

	final Audio25657 activity;
}
