package com.meltevex.nocopyrightsounds;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * This fragment shows the preferences UI for the app.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * The body is empty, so this override adds nothing beyond its base class.
	 */
	@Override
	public final void a()
	{
	}
}
