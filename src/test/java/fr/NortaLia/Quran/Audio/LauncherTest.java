/*
 * Checks the launcher's store row. Clicking it starts a view intent on the app's store page, or on
 * the web page when only a browser can open links. clickRow builds the launcher, checks that it
 * lists one row per launcher_classes entry, clicks the row whose class name matches, and returns
 * the activity that click started.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static final String WEB_LINK = "http://play.google.com/store/apps/details?id=fr.NortaLia.Quran.Audio";

    private Intent clickRow(String className) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        // There is one row per class name, so a name's position in the array is its row's
        // position.
        assertEquals(classes.length, launcher.getListAdapter().getCount());
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(classes).indexOf(className));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void marketRowViewsTheStoreLink() {
        Intent intent = clickRow("Market41618");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=fr.NortaLia.Quran.Audio", intent.getDataString());
    }

    @Test
    public void marketRowFallsBackToTheWebLinkWithoutAStore() {
        // With activity checking on, only intents that resolve can be started. Only the web link
        // is given a resolver here, so the store link fails and the launcher is expected to fall
        // back to the web link.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_LINK)), browser);
        assertEquals(WEB_LINK, clickRow("Market41618").getDataString());
    }
}
