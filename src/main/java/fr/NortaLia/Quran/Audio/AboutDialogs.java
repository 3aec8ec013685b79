package fr.NortaLia.Quran.Audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {
	static AlertDialog createAboutDialog(Context c) {
		String dialogTitle = c.getString(R.string.about_dialog_title, c.getString(R.string.app_name));

		// The same themed context is used both to inflate the view and to build the dialog, so the
		// content and the frame both pick up the AboutDialog style.
		Context themeContext = new ContextThemeWrapper(c, R.style.AboutDialog);
		View aboutView = View.inflate(themeContext, R.layout.about_dialog, null);
		
		// App info
		TextView v = (TextView) aboutView.findViewById(R.id.app_version);
		if (v != null) {
			// This text goes through Html.fromHtml, so markup in the format string or the version
			// name is rendered rather than shown as written. With no package info, the placeholder
			// gets an empty string.
			String rawText = c.getString(R.string.about_dialog_app_version, getAppVersion(c));
			v.setText(Html.fromHtml(rawText));
		}
		
		// Show developer name
		v = (TextView) aboutView.findViewById(R.id.app_developer);
		if (v != null) {
			String rawText = c.getString(R.string.about_dialog_developed_by, "<b>Example Dev</b>");
			v.setText(Html.fromHtml(rawText));
			v.setVisibility(View.VISIBLE);
		}
		
		// Show build version
		v = (TextView) aboutView.findViewById(R.id.build_version);
		if (v != null) {
			String buildVersion = c.getString(R.string.about_dialog_build_version, "4.5.1/329");
			v.setText(buildVersion);
		}
		
		// Show copyright
		v = (TextView) aboutView.findViewById(R.id.copyright);
		if (v != null) {
			String copyright = c.getString(R.string.about_dialog_copyright, "2015");
			v.setText(copyright);
		}
		
		View separator = aboutView.findViewById(R.id.about_separator);
		if (separator != null) separator.setVisibility(View.VISIBLE);
		
		// Hide Andromo logo and banner
		View andromoView = aboutView.findViewById(R.id.about_andromo);
		if (andromoView != null) andromoView.setVisibility(View.GONE);
				
		View im = aboutView.findViewById(R.id.andromo_logo);
		if (im != null) im.setVisibility(View.GONE);
		
		im = aboutView.findViewById(R.id.andromo_banner);
		if (im != null) im.setVisibility(View.GONE);
		
		// Hide custom text
		v = (TextView) aboutView.findViewById(R.id.custom_text);
		if (v != null) v.setVisibility(View.GONE);
		
		AnalyticsTracker.a();
		
		// Hide analytics notice
		View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) analyticsNotice.setVisibility(View.GONE);
		
		// With a null listener on the OK button, a tap only dismisses the dialog.
		AlertDialog dialog = new AlertDialog.Builder(themeContext)
				.setTitle(dialogTitle)
				.setView(aboutView)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.ic_launcher_icon)
				.create();
		
		return dialog;
	}
	
	/**
	 * Looks up this package's own PackageInfo and returns its versionName. A NameNotFoundException
	 * yields "" instead of propagating.
	 */
	private static String getAppVersion(Context c) {
		String version;
		PackageManager pm = c.getPackageManager();
		
		try {
			PackageInfo pi = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		
		return version;
	}
}
