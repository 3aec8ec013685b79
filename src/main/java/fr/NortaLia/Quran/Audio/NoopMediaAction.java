package fr.NortaLia.Quran.Audio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Handler whose operations do nothing.
 */
public final class NoopMediaAction extends ActionHandler {
	
	/**
	 * Empty constructor; no implementation.
	 */
    public NoopMediaAction()
    {
    	super();
    }



	/**
	 * Every override returns false and both ids are 0, so nothing is ever shown, attached or
	 * bound.
	 */
	@Override
	public final boolean show(Activity activity)
	{
		return false;
	}
	
	@Override
	public final boolean attach(Activity activity, ViewGroup view, DisplayOptions options)
	{
		return false;
	}
	
	@Override
	protected final boolean isReady()
	{
		return false;
	}
	
	@Override
	protected final boolean bindView(Activity activity, View view)
	{
		return false;
	}
	
	@Override
	protected final int getLayoutId()
	{
		return 0;
	}
	
	@Override
	protected final int getViewId()
	{
		return 0;
	}
}
