/*
 * Shows the settings fragment inside the shared activity layout, with its own toolbar title.
 */
package com.meltevex.nocopyrightsounds;

import android.os.Bundle;

/**
 * Hosts the app's Settings, AndromoPreferencesFragment.
 */
public class PreferencesActivity extends AndromoActivity
{
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.preferences_layout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.settings_title);
		// Adds the fragment only on a fresh start; after recreation the fragment manager restores
		// it, and adding it again would stack a second copy.
		if(savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.preferences_container, new AndromoPreferencesFragment()).commit();
	}
}
