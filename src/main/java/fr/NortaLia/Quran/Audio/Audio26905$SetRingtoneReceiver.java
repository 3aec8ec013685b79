/*
 * Listens for the ringtone service's set and error results on behalf of the Audio26905 screen.
 * Both actions are matched and neither changes anything.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio26905$SetRingtoneReceiver extends BroadcastReceiver {
    
    /**
     * The screen that registered this receiver in onStart.
     */
    final Audio26905 activity;
    
    public Audio26905$SetRingtoneReceiver(
            final Audio26905 activity) {
        this.activity = activity;
    }
    

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Matching on the action keeps any other broadcast delivered here out of both branches.
        if ("fr.NortaLia.Quran.Audio.SetRingtoneService.RINGTONE_SET"
                .equals(action)) {
            // Nothing to do
        } else if ("fr.NortaLia.Quran.Audio.SetRingtoneService.ERROR"
                .equals(action)) {
            // Nothing to do
        }
    }
        
}
