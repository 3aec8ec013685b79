/*
 * Broadcast receiver holding a reference to the playlist screen; its onReceive takes no action on
 * any intent.
 */
package fr.NortaLia.Quran.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio27282$AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio27282 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
