package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

/**
 * Scrolls the track info scroll view to saved position.
 */
final class ScrollToPositionRunnableAlt implements Runnable {
   final Audio26665 owner;
   final ScrollView view;

   ScrollToPositionRunnableAlt(Audio26665 audio, ScrollView view)
   {
      owner = audio;
      this.view = view;
   }

   @Override
   public final void run()
   {
      // Only the saved vertical offset is restored. The horizontal position is always set to 0.
      this.view.scrollTo(0, this.owner.trackInfoScrollY);
   }
}
