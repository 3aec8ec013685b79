package fr.NortaLia.Quran.Audio;

import android.widget.Toast;

/**
 * Shows error message when track info fails to load.
 */
final class TrackInfoErrorRunnableAlt implements Runnable {
   final Audio26665 audio;

   TrackInfoErrorRunnableAlt(Audio26665 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is dismissed before the toast, so no dialog stays open after a failed load.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
