/*
 * Supplies the accent colour and app name for the audio screens; because getAppName ignores its
 * key, every key gives the same app_name text.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;

/**
 * App-wide values for the audio screens' last-resort share text.
 */
final class AppHelper
{
	/** @return the theme's accent colour, the key the screens pass back to getAppName */
	static int getAccentColor(Context context)
	{
		return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
	}

	/** @return the app's name; key is not used */
	static String getAppName(Context context, int key)
	{
		return context.getString(R.string.app_name);
	}
}
