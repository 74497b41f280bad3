/*
 * Maps a stored string preference to a StreamType by its exact enum name.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the player settings from the default SharedPreferences. */
final class PodcastPreferences
{
	static final String PLAYER_TYPE = "player_type";

	/** @return the stored player type, STREAM when none or an unknown one is stored */
	static StreamType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		for(StreamType type : StreamType.values())
		{
			// The match is exact and case-sensitive, and a null stored value never matches, so
			// STREAM is returned in both cases.
			if(type.name().equals(name))
				return type;
		}
		return StreamType.STREAM;
	}
}
