/*
 * Runnable for posting that starts one fixed animation on a view held only through a weak
 * reference, so the pending task does not keep the view from being collected.
 */
package fr.NortaLia.Quran.Audio;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final Animation animation;
	private final WeakReference viewRef;

	public AnimationStarter(final View view, final Animation animation) {
		this.viewRef = new WeakReference(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		final View v = (View) this.viewRef.get();
		final Animation anim = this.animation;
		// Nothing runs once the view is collected or gone.
		if (v != null && anim != null && v.getVisibility() != View.GONE) {
			v.startAnimation(anim);
		}
	}
}
