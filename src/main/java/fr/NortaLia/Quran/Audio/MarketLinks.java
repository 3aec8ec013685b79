/*
 * Opens store pages for the app. Sublinks such as "details?id=…" are turned into an app id or a
 * store web address, and a link that no installed app can open is retried with a fallback before
 * the user is told.
 */
package fr.NortaLia.Quran.Audio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for Market41618. This build is for the Play store, so the Amazon and alternative
 * store branches are off.
 */
final class MarketLinks {
    private static final boolean AMAZON_STORE = false;
    private static final boolean ALTERNATIVE_STORE = false;

    private MarketLinks() {
    }

    static boolean isAmazonStore() {
        return AMAZON_STORE;
    }

    static boolean isAlternativeStore() {
        return ALTERNATIVE_STORE;
    }

    /** The value of the id parameter of a sublink such as "details?id=a.b.c", or "". */
    static String extractAppId(final String sublink) {
        // Prefixing a scheme lets Uri parse the sublink's query: "details?id=a.b.c" gives "a.b.c",
        // and a sublink without an id gives "" rather than null.
        final String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** The web page of the sublink on the store. */
    static String getStoreUrl(final Context context, final String sublink) {
        // The context is not used; the sublink is appended unchanged.
        return "http://play.google.com/store/apps/" + sublink;
    }

    /** Views the link, or the fallback when nothing handles the link. */
    static void openMarketLink(final Context context, final String link, final String fallback) {
        try {
            view(context, link);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallback);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(final Context context, final String link) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK lets this start from a context that is not an Activity, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
