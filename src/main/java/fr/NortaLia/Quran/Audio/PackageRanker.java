/*
 * Orders chooser options by how often and how recently their packages appear in history. Each
 * option is reset to weight zero and indexed by package name. History is then scanned from its
 * last entry backward, adding each hit's weight times a factor that shrinks only on a hit. The
 * list is finally sorted in place by WeightedResolveInfo's own ordering.
 */
package fr.NortaLia.Quran.Audio;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PackageRanker
        implements ResultListsCallback {
    PackageRanker(ChooserHistoryModel model) {
        host = model;
        scores = new HashMap();
    }

    @Override
    public final void onListsReady(List chooserOptions, List history) {

        Map scores = this.scores;
        scores.clear();
        for (int i = 0, count = chooserOptions.size(); i < count; i++) {
            WeightedResolveInfo option = (WeightedResolveInfo) chooserOptions.get(i);
            option.weight = 0.0F;
            // Options sharing a package name map to one key, so only the later one collects
            // history weight.
            scores.put(option.resolveInfo.activityInfo.packageName, option);
        }

        // Newer history entries weigh more; each older hit decays by 5%
        float packageWeight = 1.0F;
        for (int i = history.size() - 1; i >= 0; i--) {
            ComponentTimeWeightKey entry = (ComponentTimeWeightKey) history.get(i);
            WeightedResolveInfo component = (WeightedResolveInfo) scores.get(entry.activity.getPackageName());
            if (component != null) {
                // For example, two hits each of entry weight 2 add 2 and then 1.9, while
                // non-matching entries leave the factor unchanged.
                component.weight = component.weight + packageWeight * entry.weight;
                packageWeight = 0.95F * packageWeight;
            }
        }

        Collections.sort(chooserOptions);
    }

    final ChooserHistoryModel host;
    private final Map scores;
}
