/*
 * Broadcast receiver tied to the audio screen whose handler leaves all state unchanged.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26909$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio26909 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
