/*
 * An action-bar share button backed by a ChooserHistoryModel. Clicking it opens a dialog whose
 * rows come from the ChooserAdapter, and picking a row passes that row's index to
 * ShareActionProvider.startChosen. The observer is registered when the button is attached to a
 * window and removed when it is detached, so the model reaches the view only while it is on
 * screen.
 */
package fr.NortaLia.Quran.Audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The share item's button in the action bar. A click lists the model's apps (adapter b) in a
 * dialog; choosing one starts it. While attached, the view follows the model's changes through an
 * ActivityChooserObserver.
 */
final class ActivityChooserView extends ImageButton implements View.OnClickListener {
    /** The list of apps; ActivityChooserObserver passes the model's changes on to it. */
    final ChooserAdapter b;

    private final ActivityChooserObserver observer;
    private final ChooserHistoryModel model;

    ActivityChooserView(final Context context, final ChooserHistoryModel model) {
        super(context, null, android.R.attr.actionButtonStyle);
        this.model = model;
        b = new ChooserAdapter(context, model);
        // The observer is created once, with this view, and the same instance is registered and
        // unregistered below.
        observer = new ActivityChooserObserver(this);
        setImageResource(android.R.drawable.ic_menu_share);
        setContentDescription(context.getString(R.string.share_with));
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration waits for attachment, so a button that was built but never shown is not
        // held by the model.
        model.registerObserver(observer);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the registration made on attach, so changes to the model stop reaching this view
        // once it leaves the window.
        model.unregisterObserver(observer);
    }

    /** Lists the apps; choosing one starts it with the share intent. */
    @Override
    public void onClick(final View view) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.share_with)
                .setAdapter(b, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // which is the clicked row's position, and the adapter lists rows in the
                        // model's order, so the same index selects the same app in the model.
                        ShareActionProvider.startChosen(getContext(), model, which);
                    }
                })
                .show();
    }

    /** The model's apps, best ranked first: icon and label. */
    static final class ChooserAdapter extends BaseAdapter {
        private final Context context;
        private final ChooserHistoryModel model;

        ChooserAdapter(final Context context, final ChooserHistoryModel model) {
            this.context = context;
            this.model = model;
        }

        @Override
        public int getCount() {
            // Count and items are read from the model on every call, so the dialog shows the
            // model's current order without a cached copy.
            return model.getActivityCount();
        }

        @Override
        public ResolveInfo getItem(final int position) {
            return model.getActivity(position);
        }

        @Override
        public long getItemId(final int position) {
            // The position doubles as the id, so ids do not stay stable when the model reorders.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A recycled row is reused and only its icon and label are replaced. A new row is
            // inflated from the platform's activity_list_item layout, which provides the
            // android.R.id.icon and text1 views used below.
            View row = convertView != null ? convertView
                    : View.inflate(context, android.R.layout.activity_list_item, null);
            PackageManager packageManager = context.getPackageManager();
            ResolveInfo activity = getItem(position);
            ((ImageView) row.findViewById(android.R.id.icon)).setImageDrawable(activity.loadIcon(packageManager));
            ((TextView) row.findViewById(android.R.id.text1)).setText(activity.loadLabel(packageManager));
            return row;
        }
    }
}
