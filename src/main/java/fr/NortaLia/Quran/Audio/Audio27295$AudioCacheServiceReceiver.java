/*
 * Broadcast receiver that holds a reference to the Audio27295 screen; its onReceive takes no
 * action on any broadcast.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio27295$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio27295 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
