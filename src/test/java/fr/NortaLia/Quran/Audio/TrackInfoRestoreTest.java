/*
 * Opens Audio25667 from the launcher, asks for track info on row 0 through the context menu, then
 * recreates the activity while that request is pending. After recreation the playlist field is
 * still null, and the test replays the managed-dialog restore of the progress dialog itself. Half
 * a second later, a track-info dialog for Track 1 must be showing.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A screen with a podcast feed, recreated while the track-info progress dialog shows. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRestoreTest {
    /**
     * This is the id of the progress dialog whose restore the test replays.
     */
    private static final int PROGRESS_DIALOG = 3;

    @Test
    public void restoredProgressDialogBeforeThePlaylistLoadsShowsTheTrackInfo() {
        AppHost host = new AppHost();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        // The launcher row is found from the screen's position in launcher_classes, so the name
        // must match that entry.
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(classes).indexOf("Audio25667"));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Audio25667> controller = Robolectric.buildActivity(Audio25667.class, intent).setup();
        host.settle();
        Audio25667 activity = controller.get();
        ListView list = activity.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu info targets position 0, so the info is requested for the first track.
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, 0));
        // The item is added with group 6 and id 0, which the screen's handler must treat as its
        // Track info entry.
        activity.onContextItemSelected(menu.add(6, 0, 0, "Track info"));

        // Recreation replaces the activity instance, so the assertions below use the new one.
        controller.recreate();
        activity = controller.get();
        // The feed playlist comes back from the manager later; the dialog is restored first.
        assertNull(activity.playlist);
        // Android restores a managed dialog this way; Robolectric's showDialog keeps none to restore.
        Dialog progress = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                ClassParameter.from(int.class, PROGRESS_DIALOG));
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ClassParameter.from(int.class, PROGRESS_DIALOG), ClassParameter.from(Dialog.class, progress));
        // Half a second passes on the host's clock, after which the info dialog must be the latest
        // dialog and must be showing.
        host.advance(500);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
