package fr.NortaLia.Quran.Audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * A simple utility class which determines whether the given Context makes use of
 * a "phone" or "large" screen.  Results depend on the height in pixels reported
 * by the {@link DisplayMetrics} of the Context.
 * 
 * @see PhoneScreenUtils
 * @see DisplayMetrics
 */
public final class ScreenSizeUtils {
	
	/**
	 * Does a quick check in order to determine whether the given Context is
	 * attached to a large-sized screen, i.e. one whose height is more than
	 * 500 pixels.<br>
	 * 
	 * Not very thorough in checking if the given Context is valid, since a
	 * default value of true is returned for a <code>null</code> Context.
	 * 
	 * @param context  A Context attached to the screen or Display whose size
	 * will be tested.
	 * 
	 * @return  False if the provided Context uses a "phone"-sized screen.
	 * True if larger than a "phone"-sized screen or if the given Context is
	 * <code>null</code>.
     */
	@SuppressWarnings("deprecation")
	public static boolean isLargeScreen(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		
		if (context != null) {
			// An Activity measures its window's display; any other Context falls back to its
			// resources' display metrics.
			if (context instanceof Activity) {
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			} else {
				Resources resources = context.getResources();
				
				// With no resources these fresh metrics stay at a height of 0, which counts as not
				// large.
				metrics = new DisplayMetrics();
				
				if (resources != null) {
					metrics = resources.getDisplayMetrics();
				}
			}
		}

		// The test is strict: 500 pixels is a phone, 501 is large. heightPixels follows the
		// current orientation, so rotating can change the answer.
		return context == null || metrics == null || (metrics.heightPixels > 500);
	}
}
