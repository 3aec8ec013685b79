/*
 * Cancel listener that clears showingTrackInfo, so the activity no longer records the dialog as
 * open.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelResetFlagListener
	implements DialogInterface.OnCancelListener
{

	CancelResetFlagListener(Audio25657 audio)
	{
		activity = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}

    final Audio25657 activity;
}
