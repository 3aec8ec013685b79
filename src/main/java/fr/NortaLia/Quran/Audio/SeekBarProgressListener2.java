/*
 * Forwards user drags of the seek bar to Audio28055's player service as seeks, only while
 * isPlayingPlaylist() is true. Progress changes made by code are ignored, as are the touch start
 * and stop events.
 */
package fr.NortaLia.Quran.Audio;

import android.widget.SeekBar;

final class SeekBarProgressListener2 implements SeekBar.OnSeekBarChangeListener {
	final Audio28055 activity;
    
    SeekBarProgressListener2(Audio28055 activity) {
    	this.activity = activity;
	}

	@Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
    		boolean fromUser) {
    	if (fromUser) {
    		if (activity.playerService != null) {
	    		if (activity.isPlayingPlaylist()) {
	    			activity.playerService.seekTo(progress);
	    		}
	    		// The time label follows the thumb even when isPlayingPlaylist() refuses the seek.
	    		activity.setCurrentTime(TimeFormatter.format(progress));
    		}
    	}
    }
    
	@Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    	
    }
    
	@Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    	
    }
}
