/*
 * An ActionHandler that turns everything down: it handles no activity, never attaches, reports
 * itself disabled, is never shown in any view, and gives 0 for both its order and its priority.
 */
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



	@Override
	public final boolean canHandle(Activity activity)
	{
		return false;
	}
	
	@Override
	public final boolean attach(Activity activity, ViewGroup view, ActionRequest options)
	{
		return false;
	}
	
	@Override
	protected final boolean isEnabled()
	{
		return false;
	}
	
	@Override
	protected final boolean canShowIn(Activity activity, View view)
	{
		return false;
	}
	
	@Override
	protected final int getOrder()
	{
		return 0;
	}
	
	@Override
	protected final int getPriority()
	{
		return 0;
	}
}
