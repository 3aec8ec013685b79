/*
 * Copies the service's playback position into Audio26909's seek bar and time label. While playback
 * continues, it reposts progressRunnable on the seek bar every 1000 ms, so the updates stop once
 * playback stops or pauses.
 */
package fr.NortaLia.Quran.Audio;

final class ProgressUpdateRunnable7
    implements Runnable
{

    final Audio26909 activity;

    ProgressUpdateRunnable7(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // Without a bound service nothing happens and nothing is reposted.
        if(activity.audioService != null)
            if(activity.seekBar != null)
            {
                int position = activity.audioService.getPosition();
                // A position of -1 is not formatted: the bar is still set to -1, but the label
                // shows 0:00.
                if(position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }
                if(activity.audioService.isPlaying())
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            } else
            {
                Audio26909.getContinuousPlay();
            }
    }
}
