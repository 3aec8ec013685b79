/*
 * Every path reads the app list through getModel, which looks up the ChooserHistoryModel by
 * context and history file name on each call instead of holding one. The bar view, the sub-menu
 * and clicks therefore use whatever model the current name gives. A click starts an app by its
 * index in that model through startChosen, which gets the intent from the model.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The screens' share item (android:actionProviderClass of R.id.share). It lists the apps that
 * take the share intent, ranked by the choices saved in its history file, starts the chosen one
 * and records the choice. In the bar it is an ActivityChooserView; in the overflow, a sub-menu.
 */
public class ShareActionProvider extends ActionProvider {
    /** The history file used until setShareHistoryFileName names another. */
    static final String DEFAULT_SHARE_HISTORY_FILE_NAME = "share_history.xml";

    private final Context context;
    private String shareHistoryFileName = DEFAULT_SHARE_HISTORY_FILE_NAME;

    /**
     * Menu item ids are model indexes, set in onPrepareSubMenu, so a clicked item maps straight
     * back to the app to start; returning true marks the click handled.
     */
    private final MenuItem.OnMenuItemClickListener onShareItemClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            startChosen(context, getModel(), item.getItemId());
            return true;
        }
    };

    public ShareActionProvider(final Context context) {
        super(context);
        this.context = context;
    }

    /** Names the file that keeps the choices; ".xml" is appended when missing. */
    public void setShareHistoryFileName(final String shareHistoryFileName) {
        // Nothing else changes here; the new name takes effect from the next getModel call on.
        this.shareHistoryFileName = shareHistoryFileName;
    }

    /** The intent whose apps are listed. */
    public void setShareIntent(final Intent shareIntent) {
        getModel().setIntent(shareIntent);
    }

    @Override
    public View onCreateActionView() {
        return new ActivityChooserView(context, getModel());
    }

    @Override
    public boolean hasSubMenu() {
        // Always true, so the menu builds the sub-menu through onPrepareSubMenu when the item sits
        // in the overflow.
        return true;
    }

    /** One item per app, best ranked first; the item id is the app's index in the model. */
    @Override
    public void onPrepareSubMenu(final SubMenu subMenu) {
        // Cleared first so that preparing again does not add a second copy of every app.
        subMenu.clear();
        ChooserHistoryModel model = getModel();
        PackageManager packageManager = context.getPackageManager();

        for (int i = 0, count = model.getActivityCount(); i < count; i++) {
            ResolveInfo activity = model.getActivity(i);
            // Group 0, with id and order both set to i, keeps the menu order equal to the model
            // order.
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(onShareItemClick);
        }
    }

    private ChooserHistoryModel getModel() {
        return ChooserHistoryModel.getInstance(context, shareHistoryFileName);
    }

    /**
     * Starts the app at index of model with the share intent; the model records the choice.
     */
    static void startChosen(final Context context, final ChooserHistoryModel model, final int index) {
        Intent intent = model.chooseActivity(index);

        // A null intent from the model starts nothing.
        if (intent != null) {
            // Marks the started activity to be cleared from this task when the task is reset.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
        }
    }
}
