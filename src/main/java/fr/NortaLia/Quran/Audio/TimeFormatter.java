/*
 * Stateless; the private constructor keeps the class from being instantiated.
 */
package fr.NortaLia.Quran.Audio;

/**
 * Formats the play times shown beside the seek bar.
 */
public final class TimeFormatter {
	
	private TimeFormatter()
	{
	}
	
	/**
	 * @param ms a time in milliseconds; negative times show as 0:00
	 * @return minutes and two-digit seconds, e.g. "0:00", "1:05", "61:00"
	 */
	public static String format(int ms)
	{
		// Integer division drops the milliseconds: 65999 gives 65 seconds, which formats as
		// "1:05".
		final int seconds = Math.max(ms, 0) / 1000;
		final int rest = seconds % 60;
		return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
	}
}
