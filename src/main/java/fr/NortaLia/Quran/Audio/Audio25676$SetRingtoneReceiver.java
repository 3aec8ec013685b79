/*
 * Broadcast receiver that the audio screen registers for the ringtone service's result actions;
 * onReceive compares the action against RINGTONE_SET and ERROR and changes no screen state.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25676$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio25676 activity;

	public Audio25676$SetRingtoneReceiver(Audio25676 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action);
		}
	}  // onReceive()
}
