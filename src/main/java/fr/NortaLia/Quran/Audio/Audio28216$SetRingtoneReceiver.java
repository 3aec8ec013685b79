/*
 * Receives the result broadcasts from ringtone setting for one Audio28216 screen, keeps that
 * screen in a field, and compares each action it receives against the RINGTONE_SET and ERROR
 * action strings.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the outcome broadcasts from SetRingtoneService. It is registered in onStart and
 * unregistered in onStop.
 */
public class Audio28216$SetRingtoneReceiver
	extends
	BroadcastReceiver
{
	/**
	 * The screen that registered this receiver, set once by the constructor.
	 */
	final Audio28216 owner;
	
	public Audio28216$SetRingtoneReceiver(Audio28216 owner)
	{
		super();
		this.owner = owner;
	}
	
	/**
	 * @see BroadcastReceiver#onReceive(Context, Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		// Both outcomes are recognised but nothing is done with them
		if(!"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET"
			.equals(action))
		{
			"fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action);
		}
	}
}
