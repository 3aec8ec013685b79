package fr.NortaLia.Quran.Audio;

import android.content.Context;

/**
 * A simple utility class which determines whether the given Context makes use of
 * a "phone" screen, that is, a screen which is not classified as large.
 * 
 * @see ScreenSizeUtils
 */
public final class PhoneScreenUtils {

	/**
	 * Does a quick check in order to determine whether the given Context is
	 * attached to a "phone" size screen.  Not very thorough in checking if the
	 * given Context is valid, since a False value is returned for a
	 * <code>null</code> Context.
	 * 
	 * @param context  A Context attached to the screen or Display whose size
	 * will be tested.
	 * 
	 * @return  True if the provided Context makes use of a "phone"-sized screen.
	 * False if the screen is large or if the given Context is <code>null</code>.
     */
	public static boolean isPhoneScreen(Context context) {
		
		// isLargeScreen returns true for a null Context, so a null Context counts as not a phone
		// screen here.
		return !ScreenSizeUtils.isLargeScreen(context);
	}
}
