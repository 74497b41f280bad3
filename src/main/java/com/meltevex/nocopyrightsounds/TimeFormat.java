/*
 * Turns millisecond counts into clock text. Negatives clamp to zero and partial seconds are
 * dropped.
 */
package com.meltevex.nocopyrightsounds;

import java.util.Locale;

/** Clock text for the players' times, which are in milliseconds. */
final class TimeFormat
{
	/** @return m:ss below an hour, h:mm:ss from an hour on; "0:00" for zero or less */
	static String format(int millis)
	{
		// Example: 3,725,999 ms gives 3725 s, which is 1 h, 2 min and 5 s, printed as 1:02:05.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if(hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
