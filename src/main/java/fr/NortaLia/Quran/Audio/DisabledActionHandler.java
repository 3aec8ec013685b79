/*
 * ActionHandler that declines every request: attach, canShowIn, canHandle and isEnabled all return
 * false, while order and priority are both zero. It can fill a handler slot without ever acting.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledActionHandler extends ActionHandler {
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
