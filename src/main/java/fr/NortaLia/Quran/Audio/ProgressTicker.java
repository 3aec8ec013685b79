/*
 * Reposts itself on a main-looper Handler, so the blink runnable always runs on the main thread,
 * whichever thread called startBlinking.
 */
package fr.NortaLia.Quran.Audio;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a screen's current-time label while the player is paused: the screen's runnable toggles
 * the label, and this runs it every half second on the main thread.
 */
public final class ProgressTicker implements Runnable {
	
	private static final long BLINK_PERIOD_MILLIS = 500;
	
	private final Runnable blink;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public ProgressTicker(Runnable blink)
	{
		this.blink = blink;
	}
	
	/**
	 * Starts blinking; calling it again while blinking does not speed it up.
	 */
	public final void startBlinking()
	{
		// Removing pending posts first restarts the 500 ms wait, so the first toggle comes half a
		// second after the latest call.
		this.handler.removeCallbacks(this);
		this.handler.postDelayed(this, BLINK_PERIOD_MILLIS);
	}
	
	/**
	 * Stops blinking. The label keeps its last visibility: the screens make it visible.
	 */
	public final void stopBlinking()
	{
		this.handler.removeCallbacks(this);
	}
	
	@Override
	public final void run()
	{
		this.blink.run();
		// Each run schedules the next one, so blinking goes on until stopBlinking removes the
		// pending post.
		this.handler.postDelayed(this, BLINK_PERIOD_MILLIS);
	}
}
