/*
 * Inflates the layouts, menus and per-screen resources that the app reaches by R name, and checks
 * that each holds the ids and view types its users cast to. Everything is inflated through a
 * context themed with ActionBarSherlock's theme, so theme attributes the layouts refer to can
 * resolve. The per-screen test builds resource names from the SCREENS numbers with getIdentifier
 * and also checks the bundled asset files on disk.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources the screens, dialogs and playlist managers look up by R name. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Screen numbers. Each one names a screen's track arrays, row layout, background drawable and
     * asset folder.
     */
    private static final String[] SCREENS = ("25655 25657 25660 25661 25663 25664 25665 25667 25671 25672 25673 "
            + "25676 26663 26665 26694 26905 26909 27230 27282 27295 28055 28171 28211 28216 28287 31341").split(" ");
    /**
     * The only track types a screen's type array may hold.
     */
    private static final List<String> TYPES = Arrays.asList("asset", "url", "stream", "feed");

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.actionbarsherlock.R.style.Theme_Sherlock);
    private final LayoutInflater inflater = LayoutInflater.from(context);

    /** audio_list, then music_controls through the stub as the screens inflate it. */
    @Test
    public void screenLayoutHoldsListBackgroundAndControls() {
        View screen = inflater.inflate(R.layout.audio_list, null);
        assertTrue(screen.findViewById(android.R.id.list) instanceof ListView);
        assertTrue(screen.findViewById(R.id.background_image) instanceof ImageView);
        ViewStub stub = (ViewStub) screen.findViewById(R.id.music_controls);
        // The stub is pointed at music_controls, as the screens do. With NO_ID the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        View controls = stub.inflate();

        // The controls replace the stub inside the screen, so their views can also be found from
        // the screen root.
        assertTrue(controls.findViewById(R.id.track_title) instanceof TextView);
        assertTrue(screen.findViewById(R.id.time_current) instanceof TextView);
        assertTrue(screen.findViewById(R.id.time_total) instanceof TextView);
        assertTrue(screen.findViewById(R.id.seekbar) instanceof SeekBar);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            assertTrue(screen.findViewById(id) instanceof ImageButton);
        }
        // Each indicator image sits inside its own box view and must get a drawable from the
        // layout.
        View shuffleBox = screen.findViewById(R.id.indicator_shuffle_box);
        View repeatBox = screen.findViewById(R.id.indicator_repeat_box);
        assertTrue(shuffleBox.findViewById(R.id.indicator_shuffle) instanceof ImageView);
        assertTrue(repeatBox.findViewById(R.id.indicator_repeat) instanceof ImageView);
        assertNotNull(((ImageView) screen.findViewById(R.id.indicator_shuffle)).getDrawable());
        assertNotNull(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable());
    }

    @Test
    public void dialogLayoutsHoldTheirIds() {
        View info = inflater.inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        View scroll = info.findViewById(R.id.scrollview);
        assertTrue(scroll.findViewById(R.id.title_text) instanceof TextView);
        int[] infoIds = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
                R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading,
                R.id.description_line, R.id.description_text};
        for (int id : infoIds) {
            assertNotNull(scroll.findViewById(id));
        }
        assertTrue(info.findViewById(R.id.description_text) instanceof TextView);

        // The about dialog is inflated with its own style layered over the themed context.
        View about = View.inflate(new ContextThemeWrapper(context, R.style.AboutDialog), R.layout.about_dialog, null);
        for (int id : new int[] {R.id.app_version, R.id.app_developer, R.id.build_version, R.id.copyright,
                R.id.custom_text, R.id.analytics_notice}) {
            assertTrue(about.findViewById(id) instanceof TextView);
        }
        for (int id : new int[] {R.id.about_separator, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner}) {
            assertNotNull(about.findViewById(id));
        }
        assertNotNull(inflater.inflate(R.layout.actionbar_indeterminate_progress, null));
        // The title format takes the app name as its argument.
        assertEquals("About Quran Audio",
                context.getString(R.string.about_dialog_title, context.getString(R.string.app_name)));
    }

    /** ABS's inflater over a framework menu, as SherlockListActivity does on API 14+. */
    @Test
    public void menusHoldTheItemsTheScreensHandle() {
        // Both menu files are inflated into one menu, so ids from either can be looked up
        // together.
        Menu menu = new MenuWrapper(new MenuBuilder(context));
        MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        menuInflater.inflate(R.menu.default_options_menu, menu);

        int[] ids = {R.id.share, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track,
                R.id.refresh, R.id.about};
        for (int id : ids) {
            assertNotNull(menu.findItem(id));
        }
        // The shuffle and repeat items hold submenus, and their choices are checkable.
        assertTrue(menu.findItem(R.id.shuffle_mode).hasSubMenu());
        Menu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        assertTrue(shuffle.findItem(R.id.shuffle_mode_on).isCheckable());
        assertNotNull(shuffle.findItem(R.id.shuffle_mode_off));
        for (int id : new int[] {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all}) {
            assertTrue(repeat.findItem(id).isCheckable());
        }
        // single-choice group: checking one item unchecks its sibling
        repeat.findItem(R.id.repeat_mode_all).setChecked(true);
        repeat.findItem(R.id.repeat_mode_off).setChecked(true);
        assertTrue(!repeat.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** Per screen: parallel arrays, known types, bundled files present, row layout and background. */
    @Test
    public void everyScreenHasTracksRowAndBackground() {
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        for (String n : SCREENS) {
            // A missing array gives identifier 0, and reading it throws, so a screen without any
            // of its arrays fails here.
            String[] files = res.getStringArray(res.getIdentifier("Audio" + n + "_track_files", "array", pkg));
            String[] titles = res.getStringArray(res.getIdentifier("Audio" + n + "_track_titles", "array", pkg));
            String[] descriptions = res.getStringArray(
                    res.getIdentifier("Audio" + n + "_track_descriptions", "array", pkg));
            String[] types = res.getStringArray(res.getIdentifier("Audio" + n + "_track_types", "array", pkg));
            // Each screen needs at least four tracks, and its four arrays are parallel: entry i of
            // each describes track i.
            assertTrue(n, files.length >= 4);
            assertEquals(n, files.length, titles.length);
            assertEquals(n, files.length, descriptions.length);
            assertEquals(n, files.length, types.length);
            // The path is relative to the working directory, so the test must run from the module
            // root.
            File folder = new File("src/main/assets/Audio" + n + "/playlist_247539_62321_" + n);
            for (int i = 0; i < files.length; i++) {
                assertTrue(types[i], TYPES.contains(types[i]));
                // Asset tracks must exist as non-empty files in the screen's folder. Every other
                // type must point at the local server on port 8089, the port the manager tests
                // start it on.
                if (types[i].equals("asset")) {
                    assertTrue(files[i], new File(folder, files[i]).length() > 0);
                } else {
                    assertTrue(files[i], files[i].startsWith("http://127.0.0.1:8089/"));
                }
            }
            // Each screen's row layout must hold the two text views and the icon that a row is
            // filled through.
            View row = inflater.inflate(res.getIdentifier("audio_list_row_audio" + n, "layout", pkg), null);
            assertTrue(row.findViewById(android.R.id.text1) instanceof TextView);
            assertTrue(row.findViewById(android.R.id.text2) instanceof TextView);
            assertTrue(row.findViewById(android.R.id.icon) instanceof ImageView);
            // Each screen must also ship a background drawable named after its number.
            assertNotNull(res.getDrawable(res.getIdentifier("audio" + n + "_background_image", "drawable", pkg)));
        }
    }
}
