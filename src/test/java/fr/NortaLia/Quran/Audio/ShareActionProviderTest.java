/*
 * Checks the share item of audio_list_options_menu: a ShareActionProvider given a text/plain
 * ACTION_SEND intent and its own history file for each test. Before each test, two activities are
 * registered with the package manager as handlers for that intent, so the provider always has two
 * apps to offer. One test writes a history file first and checks that the submenu ranks the
 * most-chosen app first. The other opens the bar button's chooser dialog and checks that clicking
 * a row starts that app.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The share item of audio_list_options_menu, set up as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {
    /**
     * These are the two handler activities registered in registerApps; only their component names
     * matter to the tests.
     */
    private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Compose");
    private static final ComponentName CHAT = new ComponentName("com.example.chat", "com.example.chat.Send");
    /**
     * This counter builds the history file name for each test; it only grows, so no two tests in
     * one run share a file.
     */
    private static int files;

    /** The screens' onCreateOptionsMenu share part, with its own history file per test. */
    public static class ShareActivity extends SherlockActivity {
        /**
         * This field is static because Robolectric builds the activity itself: the test sets it
         * before building the activity, and onCreateOptionsMenu reads it.
         */
        static String historyFile;

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public boolean onCreateOptionsMenu(final Menu menu) {
            getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            // The provider is set up inside onCreateOptionsMenu, so a test must call that method
            // on a MenuBuilder before the share item has a configured provider.
            ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
            provider.setShareHistoryFileName(historyFile);
            provider.setShareIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Listening to Al-Fatiha"));
            return super.onCreateOptionsMenu(menu);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerApps() {
        // A fresh history file per test: the models are shared per file name.
        ShareActivity.historyFile = "share_test_" + (++files);
        // Each activity gets a package-manager entry plus an ACTION_SEND filter with the default
        // category and the text/plain type, which is what queryIntentActivities matches for the
        // share intent.
        for (ComponentName app : new ComponentName[] {MAIL, CHAT}) {
            shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
            shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
        }
    }

    @Test
    public void savedChoicesRankTheApps() throws Exception {
        // Favour the app the package manager lists last: chosen twice, then the other one once.
        List<ResolveInfo> listed = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), 0);
        // Index 1 is taken as the favourite so that the expected order differs from the package
        // manager's own order; a pass then shows that the history reordered the list.
        ComponentName favourite = new ComponentName(listed.get(1).activityInfo.packageName, listed.get(1).activityInfo.name);
        ComponentName other = new ComponentName(listed.get(0).activityInfo.packageName, listed.get(0).activityInfo.name);
        // The history holds two records for the favourite and one for the other, and it must be on
        // disk before onCreateOptionsMenu sets the file name.
        writeHistory(favourite, favourite, other);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);

        // The history is read on the model's thread, then the ranking is applied on the main one.
        String first = null;
        // Polls for up to 5 s at 20 ms intervals: each pass idles the main looper, reopens the
        // submenu and reads its first title, stopping once the favourite's class name comes first.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            menu.performItemAction(share, 0);
            // The test relies on the submenu title equalling the activity's class name.
            first = share.getSubMenu().getItem(0).getTitle().toString();
            if (first.equals(favourite.getClassName())) {
                break;
            }
        }
        // If the ranking never lands within the time limit, the last title read is compared here
        // and the test fails.
        assertEquals(favourite.getClassName(), first);
    }

    @Test
    public void theBarButtonListsTheAppsAndStartsTheChosenOne() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        // The view comes straight from the provider rather than from a laid-out bar, and it must
        // be an ActivityChooserView.
        View button = menu.findItem(R.id.share).getActionProvider().onCreateActionView();
        assertTrue(button instanceof ActivityChooserView);
        // Clicking the view must show an AlertDialog listing both registered apps.
        button.performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        ResolveInfo first = (ResolveInfo) list.getAdapter().getItem(0);
        // Row 0's ResolveInfo is read before the click so the started component can be compared
        // with it.
        shadowOf(list).performItemClick(0);

        assertEquals(new ComponentName(first.activityInfo.packageName, first.activityInfo.name),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    private void writeHistory(final ComponentName... choices) throws IOException {
        // Each record carries the flattened component name, a time of 1000 plus its position, and
        // a weight of 1.0.
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><historical-records>");
        for (int i = 0; i < choices.length; i++) {
            xml.append("<historical-record activity=\"").append(choices[i].flattenToString())
                    .append("\" time=\"").append(1000 + i).append("\" weight=\"1.0\" />");
        }
        xml.append("</historical-records>");
        // The file goes into the app's private files under the history name plus .xml, which is
        // the file the ranking test relies on the provider reading.
        FileOutputStream out = app.openFileOutput(ShareActivity.historyFile + ".xml", 0);
        out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** The history file's text once the model's thread has written it. */
    private static String awaitHistory(final File file) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (file.exists()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (text.contains("</historical-records>")) {
                    return text;
                }
            }
        }
        throw new AssertionError("no history written to " + file);
    }
}
