package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

/**
 * Application class for the app.
 */
public class AndromoApplication extends AirBopApplication
{
	private static Context appContext;

	public static Context getContext(){return appContext;}

	private static Resources resources;

	@Override
	protected void attachBaseContext(Context context)
	{
		super.attachBaseContext(context);
		// Runs in attachBaseContext so classes in secondary dex files can load before onCreate or
		// anything else runs.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		resources = getResources();
		// getContext() returns null until this line has run.
		appContext = getApplicationContext();
		AdHelper.init(this);
		// The analytics switch saved in Settings applies from the start.
		updateAnalyticsState(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("analytics_enabled", true));
	}

	/// Called when the analytics state is changed.
	static void updateAnalyticsState(final boolean fEnabled)
	{
		// disable needs a context and uses appContext, so this must not be called before onCreate.
		if(fEnabled)
			AnalyticsHelper.enable();
		else
			AnalyticsHelper.disable(appContext);
	}

}
