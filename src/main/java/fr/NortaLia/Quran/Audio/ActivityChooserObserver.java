/*
 * Relays each change and invalidation callback to the chooser view's b, calling the matching
 * notify method after the base DataSetObserver handling has run.
 */
package fr.NortaLia.Quran.Audio;

import android.database.DataSetObserver;

final class ActivityChooserObserver extends DataSetObserver
{
    final ActivityChooserView chooserView;
    
    ActivityChooserObserver(final ActivityChooserView chooserView) {
        this.chooserView = chooserView;
    }
    
    @Override
    public final void onChanged() {
        super.onChanged();
        this.chooserView.b.notifyDataSetChanged();
    }
    
    @Override
    public final void onInvalidated() {
        super.onInvalidated();
        this.chooserView.b.notifyDataSetInvalidated();
    }
}
