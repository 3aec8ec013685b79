/*
 * Broadcast receiver that Audio27230 registers in onStart for the RINGTONE_SET and ERROR
 * broadcasts of SetRingtoneService; it keeps the screen given to its constructor and reads each
 * broadcast's action.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio27230$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio27230 activity;

    public Audio27230$SetRingtoneReceiver(Audio27230 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action);
        }

    }
}
