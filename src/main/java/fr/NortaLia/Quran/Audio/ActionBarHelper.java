/*
 * Static helpers that give every screen the same action bar. A theme index read from an integer
 * resource picks a background colour from a colour array. setup chooses how the home area and
 * title are shown, and handleMenuItem answers the Up and About items. Screens read getThemeId
 * once, call setup and applyTheme when created, and call updateTheme again each time they start.
 * applyTheme ends in updateTheme, so the colour lookup lives in one place.
 */
package fr.NortaLia.Quran.Audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar: theme index, home/up display options, the bar's title and background,
 * and the options items every screen shares (Up and About).
 */
final class ActionBarHelper {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private ActionBarHelper() {
    }

    /**
     * The screens' theme index (R.integer.action_bar_theme): the entry of
     * R.array.action_bar_backgrounds that their bar gets.
     */
    static int getThemeId(final Context context) {
        return context.getResources().getInteger(R.integer.action_bar_theme);
    }

    /**
     * Shows the title, the logo instead of the icon when useLogo, and the Up caret when homeAsUp.
     */
    static void setup(final ActionBar actionBar, final boolean useLogo, final boolean homeAsUp) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        // The home button is clickable exactly when the Up caret is shown, so both follow
        // homeAsUp.
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    /**
     * Titles the bar with the screen's label and gives it the theme's background.
     */
    static void applyTheme(final Activity activity, final ActionBar actionBar, final int themeId) {
        actionBar.setTitle(getAppName(activity, themeId));
        updateTheme(actionBar, themeId);
    }

    /**
     * Gives the bar the background colour of themeId (the first one for an unknown index). Does
     * nothing without a bar.
     */
    static void updateTheme(final ActionBar actionBar, final int themeId) {
        if (actionBar == null) {
            return;
        }
        TypedArray backgrounds = actionBar.getThemedContext().getResources().obtainTypedArray(R.array.action_bar_backgrounds);
        // An out-of-range index falls back to entry 0 instead of failing. With a three-entry
        // array, themeId 3 or -1 gives entry 0, while 2 gives entry 2. getColor yields 0 only when
        // the chosen entry holds no colour.
        int index = themeId >= 0 && themeId < backgrounds.length() ? themeId : 0;
        int color = backgrounds.getColor(index, 0);
        // The TypedArray is recycled once the colour has been read and before the drawable is set,
        // because it must not be used after recycle.
        backgrounds.recycle();
        actionBar.setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * The screen's label (its manifest label), which the share text names. Every theme shows the
     * same label.
     */
    static String getAppName(final Activity activity, final int themeId) {
        return activity.getTitle().toString();
    }

    /**
     * Handles the items every screen shares: Up (android.R.id.home) goes back to the parent screen
     * and finishes this one; About (R.id.about) shows dialog 0. False for any other item, and for
     * Up on a screen without a parent.
     */
    static boolean handleMenuItem(final Activity activity, final MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            String parent = findParent(activity);

            if (parent == null) {
                return false;
            }
            Intent intent = new Intent().setClassName(activity, parent);
            // CLEAR_TOP brings an existing launcher instance forward and closes the screens above
            // it, instead of stacking a second launcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            // Finishing after the start keeps this screen from staying in the back stack beneath
            // the launcher.
            activity.finish();
            return true;
        }
        if (id == R.id.about) {
            // The screens' onCreateDialog(0) returns AboutDialogs.createAboutDialog.
            activity.showDialog(0);
            return true;
        }
        return false;
    }

    /**
     * The class name of the screen Up leads to: the launcher, or null for the launcher itself.
     */
    static String findParent(final Activity activity) {
        // The test is on the runtime type, so a subclass of LauncherActivity also has no parent.
        return activity instanceof LauncherActivity ? null : LauncherActivity.class.getName();
    }
}
