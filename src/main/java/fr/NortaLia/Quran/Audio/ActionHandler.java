/*
 * Abstract contract for overlay handlers. A handler reports whether it serves an activity and
 * whether the overlay fits a given view, and attach places the overlay for an ActionRequest.
 * getOrder, getPriority and isEnabled are left to subclasses, and nothing here says how they are
 * combined.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A handler that may attach an overlay to a screen. The app's handlers (NoOpActionHandler and its
 * siblings) decline everything; nothing calls these members.
 */
public abstract class ActionHandler {
	/** Attaches the overlay for request to overlayView; true when attached. */
	public abstract boolean attach(Activity activity, ViewGroup overlayView, ActionRequest request);

	/** Whether the overlay can be shown in overlayView of activity. */
	protected abstract boolean canShowIn(Activity activity, View overlayView);

	/** Whether this handler serves activity at all. */
	public abstract boolean canHandle(Activity activity);

	protected abstract int getOrder();

	protected abstract int getPriority();

	protected abstract boolean isEnabled();
}
