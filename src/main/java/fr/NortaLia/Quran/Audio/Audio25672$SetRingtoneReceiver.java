/*
 * Listens for the ringtone service's result broadcasts on behalf of the audio list screen;
 * onReceive compares the action with the RINGTONE_SET and ERROR actions but changes no state in
 * either case.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25672$SetRingtoneReceiver extends BroadcastReceiver {

    public Audio25672$SetRingtoneReceiver(Audio25672 audio) {
		activity = audio;
	}

	final Audio25672 activity;

	@Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(!"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action);
        }
    }
}
