/*
 * Listens for the ringtone service's success and error actions while the screen is started;
 * neither action changes the screen. onStart registers it and onStop unregisters it.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25673$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio25673 activity;

	public Audio25673$SetRingtoneReceiver(Audio25673 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
