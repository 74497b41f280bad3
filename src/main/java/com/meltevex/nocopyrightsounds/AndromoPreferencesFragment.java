package com.meltevex.nocopyrightsounds;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * This fragment shows the preferences UI for the app.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Loads the settings; a change of the analytics switch goes to the application.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.preferences, rootKey);
		findPreference("analytics_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				AndromoApplication.updateAnalyticsState((Boolean)newValue);
				return true;
			}
		});
	}
}
