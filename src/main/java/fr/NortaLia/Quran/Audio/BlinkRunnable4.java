package fr.NortaLia.Quran.Audio;

final class BlinkRunnable4
    implements Runnable
{

    final Audio26909 activity;

    BlinkRunnable4(Audio26909 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        if(activity.timeCurrent != null)
        {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the layout space, so
            // nothing shifts. Each run flips once.
            if(activity.blinkVisible)
                activity.timeCurrent.setVisibility(0);
            else
                activity.timeCurrent.setVisibility(4);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
