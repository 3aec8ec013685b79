/*
 * Each run shows or hides the activity's blinkView according to blinkVisible, then inverts the
 * flag so the next run does the opposite.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;

final class BlinkVisibilityRunnable2 implements Runnable {
	final Audio28055 activity;
	
	BlinkVisibilityRunnable2(Audio28055 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.blinkView != null) {
			if (activity.blinkVisible) {
				activity.blinkView.setVisibility(View.VISIBLE);
			}
			else {
				activity.blinkView.setVisibility(View.INVISIBLE);
			}
			
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
