/*
 * On dialog cancel, a pending track-info task is cancelled with interruption. Its task and item
 * references are then cleared and dialog 3 is removed. With no pending task, nothing happens.
 */
package fr.NortaLia.Quran.Audio;

import android.content.DialogInterface;

final class CancelTaskListener2
        implements DialogInterface.OnCancelListener {
    CancelTaskListener2(Audio26694 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.pendingInfoTask != null) {
            audio.pendingInfoTask.cancel(true);
            audio.clearTrackInfoTask();
            audio.clearTrackInfoItem();
            audio.removeDialog(3);
        }
    }

    final Audio26694 audio;
}
