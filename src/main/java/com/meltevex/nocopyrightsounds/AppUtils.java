/*
 * Reads this package's versionName; the only failure caught is a missing package, which yields an
 * empty string instead of an exception.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils
{
	/** @return the app's versionName, or "" when it can't be read */
	static String getAppVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
