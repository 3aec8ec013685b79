package fr.NortaLia.Quran.Audio;

import android.widget.ScrollView;

/**
 * Scrolls the track info scroll view to saved position.
 */
final class ScrollToPositionRunnable5 implements Runnable {
   final Audio26663 owner;
   final ScrollView view;

   ScrollToPositionRunnable5(Audio26663 audio, ScrollView view)
   {
      owner = audio;
      this.view = view;
   }

   @Override
   public final void run()
   {
      // Only the saved vertical offset is restored. The horizontal position is always set to 0.
      this.view.scrollTo(0, this.owner.track_info_scroll);
   }
}
