/*
 * Decides once whether the action bar's home button should act as up, then caches that answer.
 * Later calls return the cached answer whatever arguments they pass.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;

public final class HomeAsUpHelper
{
  private boolean homeAsUpEnabled;
  private boolean resolved;

  public final boolean shouldUseHomeAsUp(Activity activity, String parentMode)
  {
    if (!this.resolved)
    {
      String message = "shouldUseHomeAsUp called from " + activity;
      // Enabled unless parentMode equals "none" and findParent returns null; a null parentMode
      // does not equal "none", so it enables home-as-up.
      this.homeAsUpEnabled = (!"none".equals(parentMode)) || (ActionBarHelper.findParent(activity) != null);
      this.resolved = true;
    }
    return this.homeAsUpEnabled;
  }
}
