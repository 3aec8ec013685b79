/*
 * Cancel listener for Audio25655 that clears showingTrackInfo, so the dialog is no longer recorded
 * as open.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class OnCancelResetFlag
	implements DialogInterface.OnCancelListener
{

	OnCancelResetFlag(Audio25655 activity1)
	{
		activity = activity1;
	}

    @Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}

	final Audio25655 activity;
}
