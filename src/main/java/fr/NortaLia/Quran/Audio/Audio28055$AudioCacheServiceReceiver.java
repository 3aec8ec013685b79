/*
 * Receiver whose onReceive does nothing, so any broadcast delivered to it changes nothing; its
 * activity field is not read inside the class.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Audio28055.onStart never registers this receiver; only the three other receivers are registered.
 */
public class Audio28055$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio28055 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
