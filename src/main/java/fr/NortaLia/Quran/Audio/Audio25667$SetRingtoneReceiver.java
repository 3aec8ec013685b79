/*
 * Broadcast receiver that keeps the Audio25667 activity it was created for and, for each intent it
 * gets, compares the intent's action with the SetRingtoneService RINGTONE_SET and ERROR action
 * names.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; the activity registers
 * it in onStart and unregisters it in onStop.
 */
public class Audio25667$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio25667 activity;
    
    public Audio25667$SetRingtoneReceiver(Audio25667 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction may return null, and calling equals on the string literal means a null action
        // just fails the comparison instead of throwing.
        final String action = intent.getAction();
        if (!"fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR".equals(action);
        }
    }
}
