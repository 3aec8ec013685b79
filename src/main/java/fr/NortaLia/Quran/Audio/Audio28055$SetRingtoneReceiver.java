/*
 * Receiver for SetRingtoneService outcomes sent to Audio28055. It tells success from error, but
 * neither branch changes the screen, and the activity it holds is not read.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio28055$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio28055 activity;

	public Audio28055$SetRingtoneReceiver(Audio28055 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Matches both actions registered in onStart, but neither branch acts on them.
		if ("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
