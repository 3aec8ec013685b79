/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Audio25671 audio;

	ShowTrackInfoErrorRunnable(Audio25671 ad)
	{
		this.audio = ad;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
