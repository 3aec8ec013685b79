/*
 * Copies the service's playback position into the seek bar and time label. It reposts every 1000
 * ms while the service is playing, so updates stop on their own once playback stops.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdateRunnable3 implements Runnable
{
	final Audio25672 audio;

	ProgressUpdateRunnable3(Audio25672 ad)
	{
		this.audio = ad;
	}

	@Override
	public final void run()
	{
		if(audio.audioService != null)
		{
			if(audio.seekBar != null)
			{
				int audioTimeMillis = audio.audioService.getPosition();
				
				// A position of -1 means none is known, so the label falls back to "0:00".
				if(audioTimeMillis != -1)
				{
					audio.seekBar.setProgress(audioTimeMillis);
					
					audio.setCurrentTimeText(TimeFormatter.format(audioTimeMillis));
				}
				else
				{
					audio.seekBar.setProgress(audioTimeMillis);
					audio.setCurrentTimeText("0:00");
				}
				
				if(audio.audioService.isPlaying())
				{
					// The next tick is posted only while playing.
					audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
				}
			}
			else
			{
				Audio25672.getContinuousPlay();
			}
		}
	}
}
