/*
 * ActionHandler that refuses everything: attach, canShowIn, canHandle and isEnabled each return
 * false, and getOrder and getPriority return zero. It can stand in a handler slot and never acts.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class EmptyActionHandler extends ActionHandler {
	@Override
	public final boolean attach(final Activity activity, final ViewGroup overlayView, final ActionRequest request) {
		return false;
	}

	@Override
	protected final boolean canShowIn(final Activity activity, final View overlayView) {
		return false;
	}

	@Override
	public final boolean canHandle(final Activity activity) {
		return false;
	}

	@Override
	protected final int getOrder() {
		return 0;
	}

	@Override
	protected final int getPriority() {
		return 0;
	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}
}
