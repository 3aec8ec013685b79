/*
 * Receives the ringtone service's result broadcasts for an Audio25664 screen, registered in its
 * onStart and unregistered in onStop. onReceive compares the action with the set and error actions
 * and changes no state.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25664$SetRingtoneReceiver
		extends BroadcastReceiver {
	final Audio25664 activity;

	public Audio25664$SetRingtoneReceiver(Audio25664 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (!"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action);
		}
	}
}
