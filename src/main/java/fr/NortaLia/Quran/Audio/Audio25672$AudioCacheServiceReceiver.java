/*
 * Broadcast receiver that keeps a reference to the audio list screen; onReceive only copies that
 * reference into a local variable.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25672$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio25672 activity;

	@Override
    public void onReceive(Context context, Intent intent) {
        Audio25672 activity = this.activity;
    }
}
