/*
 * The only audio source kind the preferences can select.
 */
package com.meltevex.nocopyrightsounds;

/** How the player gets its audio; the setting PodcastPreferences reads. */
enum StreamType
{
	STREAM
}
