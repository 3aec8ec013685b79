/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. The stored task
 * and item are left as they are.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable
{

    final Audio25676 audio;

    TrackInfoErrorRunnable2(Audio25676 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
