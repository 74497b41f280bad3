package com.meltevex.nocopyrightsounds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * This class handles the "About" screen, which provides information about the app including
 * its version, developer, build version and copyright.
 */
public class AndromoAboutActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	/**
	 * The suppression covers Html.fromHtml(String), which is deprecated on newer API levels.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialize the UI
		setContentView(R.layout.about_layout);

		// Make title bar become a toolbar for this activity
		toolbar = findViewById(R.id.toolbar);
		// A missing toolbar is only logged and the screen still loads, so the action bar is
		// checked for null on its own below.
		if(toolbar != null)
			setSupportActionBar(toolbar);
		else
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		ActionBar bar = getSupportActionBar();
		if(bar != null)
		{
			bar.setDisplayUseLogoEnabled(false);
			bar.setDisplayShowCustomEnabled(false);
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);
			// The title is the about_dialog_title resource with app_name formatted into it.
			bar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// Set app version
		TextView tvAppVersion = findViewById(R.id.app_version);
		// Each view lookup is null-checked, so a layout that leaves out any of these views still
		// opens.
		if(tvAppVersion != null)
		{
			String appVersion = AppUtils.getAppVersion(this);
			// The formatted resource is parsed as HTML, so markup in the resource or in the
			// version string takes effect.
			tvAppVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, appVersion)));
		}

		// Set app developer name
		TextView tvAppDeveloper = findViewById(R.id.app_developer);
		if(tvAppDeveloper != null)
		{
			// The name is wrapped in bold tags, which only render because the result goes through
			// Html.fromHtml.
			tvAppDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Apps Developer" + "</b>")));
			tvAppDeveloper.setVisibility(View.VISIBLE);
		}

		// Set build version
		TextView tvBuildVersion = findViewById(R.id.build_version);
		if(tvBuildVersion != null)
		{
			// Shown as plain text "5.1.2/469", not parsed as HTML.
			tvBuildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2" + "/" + "469"));
		}

		// Set copyright
		TextView tvCopyright = findViewById(R.id.copyright);
		if(tvCopyright != null)
		{
			tvCopyright.setText(getString(R.string.about_dialog_copyright, "2018"));
		}

		// Hide analytics notice if analytics is disabled
		View vwAnalyticsNotice = findViewById(R.id.analytics_notice);
		if(vwAnalyticsNotice != null)
		{
			// This is re-evaluated on every create; GONE also frees the notice's layout space.
			vwAnalyticsNotice.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);
		}

		// Show the separator, hide the Andromo branding and the custom text
		View vwSeparator = findViewById(R.id.about_separator);
		if(vwSeparator != null)
			vwSeparator.setVisibility(View.VISIBLE);
		View vwAndromo = findViewById(R.id.about_andromo);
		if(vwAndromo != null)
			vwAndromo.setVisibility(View.GONE);
		View vwAndromoLogo = findViewById(R.id.andromo_logo);
		if(vwAndromoLogo != null)
			vwAndromoLogo.setVisibility(View.GONE);
		View vwAndromoBanner = findViewById(R.id.andromo_banner);
		if(vwAndromoBanner != null)
			vwAndromoBanner.setVisibility(View.GONE);
		TextView tvCustomText = findViewById(R.id.custom_text);
		if(tvCustomText != null)
			tvCustomText.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The home arrow finishes the activity, but the item still goes to super and super's
		// result is returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen name is built but not used
		new StringBuilder("About ").append(getString(R.string.app_name));
	}
}
