/*
 * Receiver registered by the audio screen for the ringtone service's success and error broadcasts;
 * both outcomes leave the screen unchanged.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26909$SetRingtoneReceiver extends BroadcastReceiver
{
	/**
	 * Screen that registered this receiver, kept for the receiver's lifetime.
	 */
	final Audio26909 activity;
	
	public Audio26909$SetRingtoneReceiver(Audio26909 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// no feedback is shown for either result
		if ("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
