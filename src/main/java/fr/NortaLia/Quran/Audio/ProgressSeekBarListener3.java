/*
 * Seeks the Audio27295 audio service when the user drags the seek bar, but only while
 * isPlayingPlaylist() is true. Changes made by code are ignored, and the touch start and stop
 * callbacks do nothing.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class ProgressSeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
	final Audio27295 activity;
    
    ProgressSeekBarListener3(Audio27295 activity) {
    	this.activity = activity;
	}

	@Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
    		boolean fromUser) {
    	// Without an audio service nothing happens, so the time label is not updated either.
    	if (fromUser && activity.audioService != null) {
    		if (activity.isPlayingPlaylist()) {
    			activity.audioService.seekTo(progress);
    		}
            // The time label follows the thumb even when isPlayingPlaylist() refuses the seek.
            activity.setCurrentTime(TimeFormatter.format(progress));
    	}
    }
    
	@Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    	
    }
    
	@Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    	
    }
}
