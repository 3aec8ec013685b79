package fr.NortaLia.Quran.Audio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Static helpers for resolving URLs and checking connectivity.
 */
public final class NetworkUtils {
	
	/**
	 * Returns the location itself when it is already an absolute 
	 * http, https or rtsp URL; otherwise resolves it against the base URL.
	 * Returns an empty string when no valid URL results.
	 */
	public static String resolveUrl(String location, String baseUrl)
	{
		String resolvedURL = "";
		if (location != null)
		{
			// The location already names its scheme:
			if ((
				( location.length() > 4 
				&& "http:".equalsIgnoreCase(location.substring(0, 5))
				) 
				|| ( location.length() > 5 
				&& "https:".equalsIgnoreCase(location.substring(0, 6))
				) 
				|| ( location.length() > 4 
				&& "rtsp:".equalsIgnoreCase(location.substring(0, 5))
				)
			))
			{
				resolvedURL = location;
			}
			else try
			{	
				URI resolvedURI = new URI(baseUrl).resolve(new URI(location));
				if (resolvedURI != null)
				{
					resolvedURL = resolvedURI.toString();
					// Check the validity of the URL:
					if (!URLUtil.isValidUrl(resolvedURL)) resolvedURL = "";
				}
			}
			catch (URISyntaxException eurl)
			{
				resolvedURL = "";
				eurl.printStackTrace();
			}
		}
		
    	return resolvedURL;	
	}
	
	/** 
	 * Returns true when connected over a network other than a 
	 * non-roaming Ethernet or Wi-Fi one; otherwise returns false.
	 */
	public static boolean isNetworkReady(Context context)
	{
		final NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo2(context);
		if (!(
			networkInfo != null 
			&& !networkInfo.isRoaming()
			&& (
				(networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
				||
				(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			)
		))
		{
			// Queries the active network again instead of reusing networkInfo, and is true only
			// when that network reports it is connected.
			final NetworkInfo activeInfo = NetworkUtils.getActiveNetworkInfo2(context);
			return activeInfo != null && activeInfo.isConnected();
		}
		return false;
	}
	
	/**
	 * Sends a HEAD request and returns true when the server answers with HTTP 200.
	 */
	public static boolean isUrlReachable(String url)
	{
		boolean reachable = false;
		if (( url != null ) && (url.length() > 0))
		try
		{
			// Only response code 200 counts as reachable; any other code or any caught exception
			// leaves the result false.
			HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
			try
			{
				int responseCode;
				connection.setRequestMethod("HEAD");
				if ((responseCode = connection.getResponseCode()) == HttpURLConnection.HTTP_OK) reachable = true;
			}
			finally
			{
				// Disconnect runs even when getResponseCode throws.
				connection.disconnect();
			}
		}
		catch (URISyntaxException usex)
		{
			usex.printStackTrace();
		}
		catch (MalformedURLException muex)
		{
			muex.printStackTrace();
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
		}
		return reachable;
	}
	
	private static NetworkInfo getActiveNetworkInfo2(Context context)
	{
		// Returns null when no network is active; both callers allow for that.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
