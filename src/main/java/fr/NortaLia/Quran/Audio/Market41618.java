/*
 * Opens a store page for the link fragment in the Market41618_sublink string resource, choosing
 * Amazon, another store's URL or Google Play according to what MarketLinks reports.
 */
package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.widget.Toast;

public class Market41618 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market41618_sublink);
	
		if (MarketLinks.isAmazonStore()) {
			String appid = MarketLinks.extractAppId(sublink);
			// An empty app id shows a toast rather than opening a link.
			if (appid.length() > 0) {
				MarketLinks.openMarketLink(context, "amzn://apps/"+appid, "http://www.amazon.com/gp/mas/dl/"+appid);				
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link,
						Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isAlternativeStore()) {
			String url = MarketLinks.getStoreUrl(context, sublink);
			// A null or empty URL opens nothing and shows no message.
			if (url != null && !url.equals("")) {
				MarketLinks.openMarketLink(context, url, url);
			}
		} else {
			// Web fallback for when no market app handles the market:// link
			String prefix;
			if (sublink.startsWith("details?") ||
				sublink.startsWith("developer?"))
				  {
				prefix = "http://play.google.com/store/apps/";
		    }
		    else
		    {
				prefix = "http://play.google.com/store/";
		    }
		    MarketLinks.openMarketLink(context, "market://" + sublink, prefix + sublink);
		}
	}        

}
