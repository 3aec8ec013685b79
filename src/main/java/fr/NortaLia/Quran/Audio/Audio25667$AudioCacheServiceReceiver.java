/*
 * Broadcast receiver whose onReceive copies the activity field into a local and returns, changing
 * no state.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver tied to an Audio25667 through its activity field; onReceive only reads that field.
 */
public class Audio25667$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * No constructor sets this, so it stays null unless assigned from elsewhere in the package.
     */
    Audio25667 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        @SuppressWarnings("unused")
        Audio25667 rootActivity = this.activity;
    }
}
