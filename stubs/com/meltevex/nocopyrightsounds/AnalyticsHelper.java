// Stand-in for the analytics SDK: keeps the on/off state and sends nothing.
package com.meltevex.nocopyrightsounds;

import android.content.Context;

final class AnalyticsHelper
{
	private static boolean enabled = true;

	static boolean isEnabled()
	{
		return enabled;
	}

	static void enable()
	{
		enabled = true;
	}

	static void disable(Context context)
	{
		enabled = false;
	}
}
