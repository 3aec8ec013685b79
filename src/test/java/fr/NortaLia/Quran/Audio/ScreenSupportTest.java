/*
 * Exercises the shared screen helpers (ActionBarHelper, ImageLoader, ColorParser, AboutDialogs)
 * under Robolectric through SupportActivity, which calls them in the same order the player screens
 * do. The menu tests build an options menu on that activity and check that items the helpers do
 * not own fall through unhandled. The pure helpers are checked with fixed inputs against expected
 * outputs.
 */
package fr.NortaLia.Quran.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The screens' support helpers, through a small screen wired as the AudioNNNNN screens are. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSupportTest {

    /** Wired like the screens: bar setup, background image, About as dialog 0, shared options items. */
    public static class SupportActivity extends SherlockActivity {
        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The background ImageView carries the background_image id and is the whole content
            // view, so the later image load has a real view to fill.
            ImageView background = new ImageView(this);
            background.setId(R.id.background_image);
            setContentView(background);
            // The theme id is read before the bar is set up and applied only after it, in the same
            // order the screens use.
            int themeId = ActionBarHelper.getThemeId(this);
            ActionBarHelper.setup(getSupportActionBar(), false, new HomeAsUpHelper().shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, getSupportActionBar(), themeId);
            ImageLoader.loadImage(background, getResources(), R.drawable.audio25663_background_image);
        }

        @Override
        protected Dialog onCreateDialog(final int id) {
            // Only id 0 builds the About dialog; any other id goes to the platform default, which
            // returns null for ids it does not know.
            return id == 0 ? AboutDialogs.createAboutDialog(this) : super.onCreateDialog(id);
        }

        @Override
        public boolean onCreateOptionsMenu(final Menu menu) {
            getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            // The helper sees the item first, and the platform handler runs only when the helper
            // returns false, so a screen's own items still reach its code.
            return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
    }

    @Test
    public void otherItemsAreLeftToTheScreen() {
        SupportActivity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        // refresh is not one of the helper's items, so selecting it must return false and must not
        // show any dialog.
        assertEquals(false, activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theLauncherHasNoParent() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // With no parent found, the Up (home) item is left unhandled too, so handleMenuItem
        // returns false.
        assertEquals(null, ActionBarHelper.findParent(launcher));
        assertEquals(false, ActionBarHelper.handleMenuItem(launcher,
                new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(android.R.id.home))));
    }

    @Test
    public void sampleSizeKeepsTheImageAtLeastAsLargeAsTheTarget() {
        // For 2000x1000 into 500x400, a factor of 4 would give 500x250, below the 400 height, so 2
        // is expected. For 2000x2000 into 500x500, 4 gives exactly 500x500, so 4 is expected. A
        // 320x480 image is already smaller than 480x800, so 1 is expected.
        assertEquals(2, ImageLoader.sampleSize(2000, 1000, 500, 400));
        assertEquals(4, ImageLoader.sampleSize(2000, 2000, 500, 500));
        assertEquals(1, ImageLoader.sampleSize(320, 480, 480, 800));
    }

    @Test
    public void colorParserParsesHexAndRejectsBadInput() {
        // Six hex digits get full alpha (the 0xff prefix), while eight digits keep the alpha they
        // give, here 0x80.
        assertEquals(0xffbebebe, ColorParser.parse("#bebebe"));
        assertEquals(0x80102030, ColorParser.parse("#80102030"));
        // A missing '#', five digits, an empty string and null must all throw
        // IllegalArgumentException instead of returning a colour.
        for (String bad : new String[] {"bebebe", "#bebeb", "", null}) {
            try {
                ColorParser.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // the screens catch this and keep the default colour
            }
        }
    }
}
