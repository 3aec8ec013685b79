/*
 * Click listener for Audio25655 that clears showingTrackInfo for any button, because which is
 * ignored.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class OnClickResetFlag
	implements DialogInterface.OnClickListener
{

	OnClickResetFlag(Audio25655 activity1)
	{
		activity = activity1;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.showingTrackInfo = false;
	}

	final Audio25655 activity;
}
