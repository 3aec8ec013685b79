/*
 * Broadcast receiver carrying a package-visible reference to the audio list activity; onReceive
 * reads that field and updates nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25671$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio25671 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        @SuppressWarnings("unused")
        Audio25671 rootActivity = this.activity;
    }
}
