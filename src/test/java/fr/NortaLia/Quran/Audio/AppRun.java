/*
 * Drives the app end to end under Robolectric for one run, with a local media server on port 8089.
 * It opens the launcher, clicks the launcher row named by the screen property if one is given,
 * then applies each comma-separated step from the steps property. After every action, follow
 * drains the intents the current activity started, and any that target this app's package become
 * the new current screen. show then prints that screen's title, list rows, visible texts, latest
 * toast and dialog, and picture writes numbered PNGs. The fields shot, host and current carry the
 * picture counter, the host that settles work, and the controller of the screen last opened.
 */
package fr.NortaLia.Quran.Audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.LocalMediaServer;

/**
 * Starts the app in Robolectric, its host here, with the stand-in media server on 127.0.0.1:8089:
 * {@code mvn test -Dtest=AppRun [-Dscreen=Audio25663] [-Dsteps=tap:0,wait:2000,click:pause]}.
 * It prints what each screen shows and writes a PNG of it under target/run/. -Dscreen clicks that
 * launcher row. Steps: tap:N (list row), click:id, menu:id, context:N:group (context menu of row
 * N; groups 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), seek:ms (drag the seek bar),
 * dialog:ok, dialog:cancel, wait:ms, up, reopen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * Incremented before use, so PNG names carry their write order: 1-launcher.png,
     * 2-Audio25663.png and so on.
     */
    private int shot;
    private AppHost host;
    /**
     * Set only when follow builds an activity, so it stays null while the launcher is on screen;
     * reopen needs it set.
     */
    private ActivityController<? extends Activity> current;

    @Test
    public void run() throws Exception {
        // Stopped in the finally block even when a step throws, so the port is free for the next
        // run.
        LocalMediaServer server = LocalMediaServer.start(8089);
        try {
            host = new AppHost();
            Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            host.settle();
            show(activity, "launcher");

            // Without -Dscreen only the launcher is shown, and any -Dsteps value is ignored
            // because steps run only inside this branch.
            String screen = System.getProperty("screen", "");
            if (screen.length() > 0) {
                String[] classes = activity.getResources().getStringArray(R.array.launcher_classes);
                // The row is the class name's position in launcher_classes, which the click below
                // takes as the list row; an unknown name gives -1 and ends the run.
                int row = java.util.Arrays.asList(classes).indexOf(screen);
                if (row < 0) {
                    throw new IllegalArgumentException("No launcher row " + screen);
                }
                ListView list = ((LauncherActivity) activity).getListView();
                shadowOf(list).performItemClick(row);
                host.settle();
                // The click only records a started intent; follow builds the screen it names and
                // returns it.
                activity = follow(activity);
                String steps = System.getProperty("steps", "");
                // An empty property splits to one empty string, and a trailing comma yields
                // blanks; the trim check skips both. Each step returns the activity now on screen,
                // and the next step acts on it.
                for (String step : steps.split(",")) {
                    if (step.trim().length() > 0) {
                        activity = step(activity, step.trim());
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Prints the intents the activity started; an app screen among them is opened and shown. */
    private Activity follow(Activity from) throws Exception {
        Intent intent;
        Activity opened = from;
        // Drains every pending started intent, so a step that starts several activities prints
        // them all; only the last one of this app ends up as opened.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            System.out.println("started: " + intent + (intent.getDataString() != null ? " " + intent.getDataString() : "")
                    + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            // Intents with no component, or aimed at another package, are only printed and never
            // built.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(from.getPackageName())) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // The previous screen is paused and stopped only if it is the one being left;
                // coming from the launcher, current is null and nothing is stopped.
                if (current != null && opened == current.get()) {
                    current.pause().stop();
                }
                // setup runs create, start and resume and makes the activity visible, so
                // findViewById and drawing work on it.
                current = Robolectric.buildActivity(type, intent).setup();
                host.settle();
                opened = current.get();
                show(opened, type.getSimpleName());
            }
        }
        // Returns the argument itself when nothing of this app was started; step relies on this to
        // decide whether to show the screen itself.
        return opened;
    }

    private Activity step(Activity activity, String step) throws Exception {
        System.out.println("== " + step);
        // Arguments after the verb are colon-separated: context:3:6 gives position 3 and group 6.
        // An unknown verb matches no branch and only settles and shows.
        String[] part = step.split(":");
        if (part[0].equals("tap")) {
            // tap and context cast to ListActivity, so they apply only to list screens.
            shadowOf(((android.app.ListActivity) activity).getListView()).performItemClick(Integer.parseInt(part[1]));
        } else if (part[0].equals("click")) {
            activity.findViewById(id(part[1])).performClick();
        } else if (part[0].equals("menu") || part[0].equals("up")) {
            // A fresh menu is created and prepared for each step, so items the screen changes in
            // onPrepareOptionsMenu are found in their current state.
            MenuBuilder menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            // up adds an item with android.R.id.home, the id the action-bar home button reports;
            // part[1] is read only for menu.
            MenuItem item = part[0].equals("up") ? menu.add(0, android.R.id.home, 0, "Up") : menu.findItem(id(part[1]));
            if (item != null) {
                activity.onOptionsItemSelected(item);
            } else {
                System.out.println("no such menu item: " + part[1]);
            }
        } else if (part[0].equals("context")) {
            int position = Integer.parseInt(part[1]);
            ListView list = ((android.app.ListActivity) activity).getListView();
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // The menu info passes the position as both position and id, which is what
            // onCreateContextMenu gets on a long press of row N.
            activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
            StringBuilder items = new StringBuilder();
            // Each offered item is printed with its group, so the group numbers for later context
            // steps can be read from the output.
            for (int i = 0; i < menu.size(); i++) {
                items.append(" [").append(menu.getItem(i).getGroupId()).append("] ").append(menu.getItem(i).getTitle());
            }
            System.out.println("context menu:" + items);
            // Robolectric prepares a dialog only when it creates it (Android does on every show),
            // so the track-info dialog of an earlier step is dropped to be built afresh.
            activity.removeDialog(2);
            // The chosen item is new, not taken from the printed menu: it carries the requested
            // group and has the row position as its item id.
            activity.onContextItemSelected(menu.add(Integer.parseInt(part[2]), position, 0, "chosen"));
        } else if (part[0].equals("seek")) {
            SeekBar bar = (SeekBar) activity.findViewById(id("seekbar"));
            android.widget.SeekBar.OnSeekBarChangeListener listener =
                    ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
            bar.setProgress(Integer.parseInt(part[1]));
            listener.onProgressChanged(bar, Integer.parseInt(part[1]), true);
        } else if (part[0].equals("dialog")) {
            // Acts on the dialog shown last: ok presses an AlertDialog's positive button, and any
            // other argument cancels it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (part[1].equals("ok")) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                dialog.cancel();
            }
        } else if (part[0].equals("wait")) {
            // Passes the milliseconds to host.advance before the common settle below.
            host.advance(Long.parseLong(part[1]));
        } else if (part[0].equals("reopen")) {
            Intent intent = activity.getIntent();
            // Destroys the current screen and builds a new instance of the same class from the
            // same intent; it needs current set by an earlier follow.
            current.pause().stop().destroy();
            host.settle();
            current = Robolectric.buildActivity(activity.getClass(), intent).setup();
            activity = current.get();
        }
        // Every step ends by settling and following started intents; the screen is pictured here
        // only when none opened, since follow already showed any new one.
        host.settle();
        Activity next = follow(activity);
        if (next == activity) {
            // Colons become dashes in the PNG name, e.g. seek:5000 gives 7-seek-5000.png.
            show(activity, step.replace(':', '-'));
        }
        return next;
    }

    private static int id(String name) throws Exception {
        try {
            // Tries the app's ids first, then the platform's, so click:seekbar and menu:home both
            // resolve; a name found in neither throws NoSuchFieldException from the second lookup.
            return R.id.class.getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            return android.R.id.class.getField(name).getInt(null);
        }
    }

    /** Prints the screen's title, rows, texts and dialog, and writes its PNG. */
    private void show(Activity activity, String name) throws Exception {
        System.out.println("---- " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        if (activity instanceof android.app.ListActivity) {
            ListView list = ((android.app.ListActivity) activity).getListView();
            ListAdapter adapter = list.getAdapter();
            // Each row is inflated afresh through getView with no view to reuse, so every adapter
            // row is listed, not only those laid out.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println("  row " + i + ": " + texts(adapter.getView(i, null, list)));
            }
        }
        View content = activity.findViewById(android.R.id.content);
        System.out.println("  shows: " + texts(content));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Reset after printing so the next show does not report the same toast again.
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is printed and pictured; its own window goes into a PNG with
        // the -dialog suffix.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
            picture(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        picture(activity.getWindow().getDecorView(), name);
    }

    private static String texts(View view) {
        // A hidden or gone view and all its children are skipped, as they are not seen on screen.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('"').append(((TextView) view).getText()).append("\" ");
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append("[seek ").append(bar.getProgress()).append('/').append(bar.getMax())
               .append(bar.isEnabled() ? "" : " disabled").append("] ");
        } else if (view instanceof ImageView && view.getId() != View.NO_ID && view.getId() != android.R.id.icon) {
            out.append('<').append(view.getResources().getResourceEntryName(view.getId()));
            android.graphics.drawable.Drawable image = ((ImageView) view).getDrawable();
            int from = image != null ? shadowOf(image).getCreatedFromResId() : 0;
            if (from > 0 && view.getResources().getResourcePackageName(from).equals(view.getContext().getPackageName())) {
                out.append('=').append(view.getResources().getResourceEntryName(from));
            }
            out.append("> ");
        }
        // Adapter views are not descended; show lists their rows from the adapter, so rows are not
        // printed twice.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private void picture(View view, String name) throws Exception {
        // A view not yet laid out has no size to back a bitmap, so nothing is written and the
        // counter is not advanced.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class gives this canvas real pixels.
        view.draw(new Canvas(bitmap));
        File png = new File("target/run/" + (++shot) + "-" + name + ".png");
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("  picture: " + png.getPath());
    }
}
