/*
 * Runs the same launch-and-play check once for each player screen, with the screen name as the
 * parameter. Each run opens the launcher, clicks the screen's row and builds the started activity
 * from the launch intent. It then clicks the first track and checks both the AudioService state
 * and the text views the screen shows.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/** Each player screen opens from the launcher and plays its first track through its own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // A comma-separated screens system property narrows the run to those names; without it,
        // the full list below is used.
        String only = System.getProperty("screens");
        String[] names = only != null ? only.split(",") : new String[] {
            "Audio25661", "Audio25663", "Audio25665", "Audio26663", "Audio26905", "Audio26909", "Audio27230",
            "Audio27282", "Audio27295", "Audio25672", "Audio25673", "Audio25676", "Audio26694", "Audio26665",
            "Audio25657", "Audio25671", "Audio25664", "Audio28171", "Audio31341",
            "Audio28211", "Audio28216", "Audio28287", "Audio25655", "Audio25660", "Audio25667", "Audio28055",
        };
        // Each parameter set is a one-element array holding the screen name, which the @Parameters
        // name pattern also puts in the test's title.
        java.util.List<Object[]> list = new java.util.ArrayList<Object[]>();
        for (String name : names) {
            list.add(new Object[] {name});
        }
        return list;
    }

    private final String screen;

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void opensFromLauncherAndPlaysFirstTrack() throws Exception {
        AppHost host = new AppHost();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        // The row index is the name's position in launcher_classes, so each name must appear there
        // exactly as spelled.
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(classes).indexOf(screen));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The activity class comes from the intent the launcher started, so the run checks the
        // launcher's mapping as well as the screen.
        ListActivity activity = (ListActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(ListActivity.class), intent).setup().get();
        host.settle();

        shadowOf(activity.getListView()).performItemClick(0);
        // The clock moves 2000 ms forward before the state is read, and at that point the
        // current-time view is expected to show 0:01.
        host.advance(2000);

        AudioService service = host.service(AudioService.class);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Track 1", service.getCurrentItem().getTitle());
        // The title view must show exactly the service's now-playing text, not just the track
        // title.
        assertEquals(service.getNowPlayingText(), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }
}
