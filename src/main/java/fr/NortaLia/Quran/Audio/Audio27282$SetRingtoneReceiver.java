/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the playlist screen; it
 * tells the two actions apart, but neither branch changes any state.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio27282$SetRingtoneReceiver extends BroadcastReceiver {
        final Audio27282 activity;

        public Audio27282$SetRingtoneReceiver(Audio27282 activity) {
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
